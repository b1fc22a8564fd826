/*
 * Holds one archive node, set once through the constructor and read through getters. toString
 * joins id and name with a colon: id MPI12# and name market-talk give MPI12#:market-talk. Node
 * does not override equals or hashCode, so two Node objects with the same id stay distinct in sets
 * and maps.
 */
package nl.zendatix.corpusstructure;

/**
 * A node of the archive: id, type (1 session, 128 catalogue), format, name and title.
 */
public class Node {
    private final String nodeId;
    private final int nodeType;
    private final String format;
    private final String name;
    private final String title;

    public Node(String nodeId, int nodeType, String format, String name, String title) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.format = format;
        this.name = name;
        this.title = title;
    }

    public String getNodeId() { return nodeId; }
    public int getNodeType() { return nodeType; }
    public String getFormat() { return format; }
    public String getName() { return name; }
    public String getTitle() { return title; }

    @Override
    public String toString() {
        return nodeId + ":" + name;
    }
}
