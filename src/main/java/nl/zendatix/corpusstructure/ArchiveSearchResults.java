/*
 * Gathers results in a table keyed by node id. The first result for a node is stored and counts as
 * a new node. Later results for that node are merged into it, and only their hits are added to the
 * hit total.
 */
package nl.zendatix.corpusstructure;

import java.util.Hashtable;

class ArchiveSearchResults {
    private int numberOfNodes = 0;
    private int numberOfHits = 0;
    private Hashtable results = new Hashtable();
    
    public ArchiveSearchResults() {
    }
    public void addResult(ASResult r) throws Exception {
        ASResult result = (ASResult)results.get(r.getNodeId());
        if (result == null){
            results.put(r.getNodeId(), r);
            numberOfNodes++;
        }else{
            result.addSubResult(r);
            numberOfHits = numberOfHits + r.numberOfHits();
        }
            
    }
    public int numberOfNodes(){
        return this.numberOfNodes;
    }
    public int numberOfHits(){
        return this.numberOfHits;
    }
}
