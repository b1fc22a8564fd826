/*
 * Declares the operations of the metadata store: start-up, reset, status, flush and shutdown;
 * listing and dumping tables; adding or deleting one node's IMDI data; and matching queries with a
 * limit, an offset and a set of node ids to filter.
 */
package nl.zendatix.imdidb;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import nl.zendatix.corpusstructure.Node;
import nl.zendatix.util.OurURL;

/**
 * The IMDI metadata database: stores parsed IMDI files and answers IMDI queries.
 */
public interface IMDIDB {
    boolean init();
    void reset();
    boolean getStatus();
    void flush();
    Vector getTableNames();
    boolean dumpTable(String tableName, Writer w) throws IOException;
    void finishUpdate();
    void shutdown();
    void close();
    boolean addIMDINode(Node node, OurURL url, String treePath);
    boolean deleteIMDINode(String imdiNodeId);
    List getDBMatches(String[] queries, int limit, int offset, Set nodeIdsToFilter);
}
