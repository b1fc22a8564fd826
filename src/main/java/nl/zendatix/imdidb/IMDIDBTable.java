/*
 * Gathers metadata values into rows of per-name tables and writes them over JDBC. A static,
 * synchronized cache maps each unprefixed table name to one object. The static prefix decides
 * whether new objects use the data names or the TMP names, so switching it empties the cache.
 * Callers call insert repeatedly, and a row is written when its key changes, when a column
 * repeats, or when a flush method runs. The bulk helpers flush, index, rename, delete from or drop
 * the tables they find through database metadata.
 */
package nl.zendatix.imdidb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nl.zendatix.util.DBConnection;

import org.apache.log4j.Logger;

/**
 * One metadata table IMDIMD_&lt;name&gt; (TMPIMDIMD_&lt;name&gt; while bootstrapping): NODEID,
 * then Id2..Id&lt;depth&gt; for the instance index of each nesting level, then the data columns,
 * added as values for them arrive. The values of one row are gathered until the key changes or
 * the tables are flushed, and then written with one INSERT.
 */
public class IMDIDBTable {
    private static Logger logger = Logger.getLogger(IMDIDB.class.getName());
    private static final String PREFIX = "IMDIMD_";
    private static boolean bootstrapMode = false;
    private static String prefix = PREFIX;
    /** Open tables by name, in creation order. */
    private static final Map<String, IMDIDBTable> tables = new LinkedHashMap<String, IMDIDBTable>();

    private final DBConnection db;
    private final String name;
    private final int depth;
    /**
     * Names of columns known to exist, upper-cased so the check in insert ignores how the database
     * cases its names.
     */
    private final Set<String> columns = new HashSet<String>();
    /**
     * Key of the pending row, node id first; null while no row is pending.
     */
    private List<Integer> rowKey = null;
    /**
     * Insertion order lets flush list the columns and bind their values in the same order.
     */
    private final Map<String, String> row = new LinkedHashMap<String, String>();
    private final Map<String, String> rowTypes = new HashMap<String, String>();

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static void setBootstrapMode(boolean mode) {
        bootstrapMode = mode;
    }

    public static synchronized void setTmpTableNames() {
        prefix = "TMP" + PREFIX;
        // Clearing drops the cached objects that carry the old prefix, so the next get builds one
        // with the new prefix. Rows still pending in the dropped objects are never written unless
        // flushAllTables ran first.
        tables.clear();
    }

    public static synchronized void unsetTmpTableNames() {
        prefix = PREFIX;
        tables.clear();
    }

    /** The table of this name at this depth, created in the database when it is missing. */
    public static synchronized IMDIDBTable get(DBConnection db, String tableName, int depth, boolean create,
            String mainTableName) throws SQLException {
        // Lookup is by the unprefixed name, and a cached table is returned as it is, whatever
        // depth or create ask for.
        IMDIDBTable t = tables.get(tableName);
        if (t == null) {
            t = new IMDIDBTable(db, prefix + tableName, depth);
            // create does nothing when the constructor found columns, so an existing database
            // table is reused rather than recreated.
            if (create) t.create();
            tables.put(tableName, t);
        }
        return t;
    }

    private IMDIDBTable(DBConnection db, String name, int depth) throws SQLException {
        this.db = db;
        this.name = name;
        this.depth = depth;
        // Reads the existing columns from JDBC metadata in the case the database stores:
        // PostgreSQL folds unquoted names to lower case, and the other databases here use upper
        // case.
        ResultSet rs = db.getConnection().getMetaData().getColumns(null, null, stored(name), null);
        while (rs.next()) columns.add(rs.getString("COLUMN_NAME").toUpperCase());
        rs.close();
    }

    private String stored(String n) {
        return db.dbType == 1 ? n.toLowerCase() : n.toUpperCase();
    }

    private void create() throws SQLException {
        if (!columns.isEmpty()) return;
        // With depth 3 on HSQLDB this builds CREATE CACHED TABLE IMDIMD_x (NODEID INTEGER, Id2
        // INTEGER, Id3 INTEGER); depth 1 leaves only NODEID.
        StringBuilder sql = new StringBuilder("CREATE " + db.tableType + " TABLE " + name + " (NODEID INTEGER");
        for (int i = 2; i <= depth; i++) sql.append(", Id").append(i).append(" INTEGER");
        sql.append(")");
        execute(db, sql.toString());
        execute(db, "GRANT SELECT ON " + name + " TO PUBLIC");
        // Recording the key columns keeps insert from trying to add them with ALTER TABLE.
        columns.add("NODEID");
        for (int i = 2; i <= depth; i++) columns.add("ID" + i);
    }

    /** Stores value in column of the row keyed by foreignKeyIds (node id, then one index a level). */
    public synchronized void insert(String column, String value, String type, List<Integer> foreignKeyIds)
            throws SQLException {
        if (!columns.contains(column.toUpperCase())) {
            // DECIMAL gets a scale, so ages and dates keep their fraction on every database
            execute(db, "ALTER TABLE " + name + " ADD COLUMN " + column + " "
                    + (type.equals("DECIMAL") ? "DECIMAL(20,6)" : type));
            columns.add(column.toUpperCase());
        }
        // Writes the pending row first when the key differs or the column already holds a value.
        // For example, Name then Age for key [7,1] gather into one row. Name for key [7,2] then
        // writes that row and starts a new one. A second Name for [7,1] would instead start a
        // second row with the same key.
        if (rowKey != null && (!rowKey.equals(foreignKeyIds) || row.containsKey(column))) flush();
        rowKey = new ArrayList<Integer>(foreignKeyIds);
        row.put(column, value);
        rowTypes.put(column, type);
    }

    private synchronized void flush() throws SQLException {
        if (rowKey == null) return;
        StringBuilder cols = new StringBuilder("NODEID");
        StringBuilder marks = new StringBuilder("?");
        for (int i = 2; i <= depth; i++) {
            cols.append(", Id").append(i);
            marks.append(", ?");
        }
        for (String c : row.keySet()) {
            cols.append(", ").append(c);
            marks.append(", ?");
        }
        // With depth 2 and pending Name and Age, this prepares INSERT INTO name (NODEID, Id2,
        // Name, Age) VALUES (?, ?, ?, ?).
        PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO " + name + " (" + cols + ") VALUES (" + marks + ")");
        try {
            int p = 1;
            // rowKey must hold at least depth entries: the node id, then one index for each level.
            for (int i = 0; i < depth; i++) ps.setInt(p++, rowKey.get(i));
            for (Map.Entry<String, String> e : row.entrySet()) {
                // numbers are bound as numbers, since PostgreSQL does not cast text parameters
                boolean number = rowTypes.get(e.getKey()).matches("DECIMAL|INTEGER");
                // A numeric value is trimmed and parsed as a BigDecimal. Text it cannot parse
                // throws NumberFormatException, and the finally block still discards the row.
                if (number && e.getValue() == null) ps.setNull(p++, Types.DECIMAL);
                else if (number) ps.setBigDecimal(p++, new java.math.BigDecimal(e.getValue().trim()));
                else ps.setString(p++, e.getValue());
            }
            ps.executeUpdate();
        } finally {
            // The pending row is reset whether or not the INSERT succeeded, so a failed row is
            // dropped and not retried.
            ps.close();
            rowKey = null;
            row.clear();
            rowTypes.clear();
        }
    }

    public static synchronized void flushAllTables(DBConnection db) {
        // Each table's SQLException is logged and the loop goes on, so one failing row does not
        // stop the other tables' rows from being written.
        for (IMDIDBTable t : tables.values()) {
            try {
                t.flush();
            } catch (SQLException e) {
                logger.error("IMDIDBTable: flush " + t.name + ": ", e);
            }
        }
    }

    /** Names of the tables in the database that start with the prefix, any case. */
    public static Vector getTableNames(DBConnection db, String tablePrefix) {
        Vector names = new Vector();
        try {
            ResultSet rs = db.getConnection().getMetaData().getTables(null, null, null, new String[] {"TABLE"});
            while (rs.next()) {
                String n = rs.getString("TABLE_NAME");
                // Compared in upper case because the databases store names in different case; the
                // name is returned as stored. After an SQLException, the names found so far are
                // returned.
                if (n.toUpperCase().startsWith(tablePrefix.toUpperCase())) names.add(n);
            }
            rs.close();
        } catch (SQLException e) {
            logger.error("IMDIDBTable: getTableNames: ", e);
        }
        return names;
    }

    /** Writes pending rows and indexes the key columns of every table with the current prefix. */
    public static synchronized void createAllIndexes(DBConnection db) {
        flushAllTables(db);
        for (Object o : getTableNames(db, prefix)) {
            String n = ((String) o).toUpperCase();
            try {
                execute(db, "CREATE INDEX " + n + "_NODEID ON " + n + " (NODEID)");
            } catch (SQLException e) {
                // A failing CREATE INDEX is only logged at debug level, and the next table is
                // tried.
                logger.debug("IMDIDBTable: index on " + n + ": " + e.getMessage());
            }
        }
    }

    /** Drops the data tables and renames the TMP tables to their names. */
    public static synchronized void renameTmpTables(DBConnection db) {
        flushAllTables(db);
        for (Object o : getTableNames(db, "TMP" + PREFIX)) {
            String n = ((String) o).toUpperCase();
            try {
                // The upper-cased TMPIMDIMD_X becomes IMDIMD_X by dropping its first three
                // letters.
                execute(db, "ALTER TABLE " + n + " RENAME TO " + n.substring(3));
            } catch (SQLException e) {
                logger.error("IMDIDBTable: rename " + n + ": ", e);
            }
        }
    }

    public static synchronized void closeAll() {
        // Empties the cache without flushing, so pending rows are lost unless flushAllTables ran
        // first.
        tables.clear();
    }

    public static synchronized void deleteFromAllTables(DBConnection db, String nodeId) {
        flushAllTables(db);
        // Uses the data prefix, so TMP tables are left as they are.
        for (Object o : getTableNames(db, PREFIX)) {
            try {
                PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM " + o + " WHERE NODEID = ?");
                // The node id must have the form MPI<number>#, so MPI12# binds 12. Any other form
                // makes TOINT throw IllegalArgumentException, which this catch does not handle.
                ps.setInt(1, nl.zendatix.corpusstructure.NodeIdUtils.TOINT(nodeId));
                ps.executeUpdate();
                ps.close();
            } catch (SQLException e) {
                logger.error("IMDIDBTable: delete from " + o + ": ", e);
            }
        }
    }

    public static synchronized void deleteAllTables(DBConnection db) {
        dropAll(db, PREFIX);
    }

    public static synchronized void deleteAllTmpTables(DBConnection db) {
        dropAll(db, "TMP" + PREFIX);
    }

    private static void dropAll(DBConnection db, String tablePrefix) {
        for (Object o : getTableNames(db, tablePrefix)) {
            try {
                execute(db, "DROP TABLE " + o);
                // Removes the cached objects for the dropped table, ignoring case, so a later get
                // builds a new object instead of reusing the old one.
                tables.values().removeIf(t -> t.name.equalsIgnoreCase((String) o));
            } catch (SQLException e) {
                logger.error("IMDIDBTable: drop " + o + ": ", e);
            }
        }
    }

    private static void execute(DBConnection db, String sql) throws SQLException {
        Statement s = db.getConnection().createStatement();
        try {
            s.execute(sql);
        } finally {
            s.close();
        }
    }
}
