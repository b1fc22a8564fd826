package nl.zendatix.corpusstructure;

import java.util.ArrayList;
import java.util.List;

/**
 * The virtual paths of a node in the corpus tree, one of them canonical.
 */
public class CorpusStructureNode {
    final String nodeId;
    String canonicalVPath = null;
    private final List<String> vPaths = new ArrayList<String>();

    public CorpusStructureNode(String nodeId) {
        this.nodeId = nodeId;
    }

    public void addVPath(String vpath) {
        if (!vPaths.contains(vpath)) vPaths.add(vpath);
    }

    public void setCanonicalPath(String cvpath) {
        canonicalVPath = cvpath;
        addVPath(cvpath);
    }

    public String[] getVPaths() {
        return vPaths.toArray(new String[0]);
    }
}
