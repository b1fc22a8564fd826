/*
 * Collects the sub-results found under one node id. Another result for the same node is merged by
 * appending its sub-results, and the hit count is the number of sub-results held.
 */
package nl.zendatix.corpusstructure;

import java.util.Vector;

// Holds the sub-results found for a single node
abstract class ASResult {
    private String nodeId;
    Vector subResults = new Vector();
    public ASResult(String nodeId){
        this.nodeId = nodeId;
    }
    public String getNodeId(){
        return this.nodeId;
    }
    
    /**
     * Throws on an id mismatch so a result never mixes sub-results from two nodes.
     */
    public void addSubResult(ASResult r) throws Exception{
        if (this.nodeId.equals(r.getNodeId())){
            this.subResults.addAll(r.getSubResults());
        }else{
            throw new Exception("ASResult: add() wrong node id " +  r.getNodeId() + "!=" + this.nodeId);
        }
    }
    public int numberOfHits(){
        return this.subResults.size();
    }
    public Vector getSubResults(){
        return subResults;
    }
}
