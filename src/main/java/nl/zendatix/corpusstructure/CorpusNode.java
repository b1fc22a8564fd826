/*
 * A Node that also carries its virtual paths, held in a CorpusStructureNode built from the same
 * nodeId; the path methods pass straight through to it.
 */
package nl.zendatix.corpusstructure;

public class CorpusNode extends Node {
    CorpusStructureNode corpusStructureNode = null;

    public CorpusNode(	String nodeId,
    					int nodeType,
    					String format,
    					String name,
    					String title) {

    	super(nodeId, nodeType, format, name, title);
    	corpusStructureNode = new CorpusStructureNode(nodeId);
    }

    public void addVPath(String vpath) {
    	corpusStructureNode.addVPath(vpath);
    }

    public void setCanonicalPath(String cvpath) {
    	corpusStructureNode.setCanonicalPath(cvpath);
    }

    public String getCanonicalVPath() {
    	// Reads the canonicalVPath field of the held node directly.
    	return corpusStructureNode.canonicalVPath;
    }

    public String[] getVPaths() {
    	return corpusStructureNode.getVPaths();
    }
}
