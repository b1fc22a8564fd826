/*
 * Stores indexing data parsed from IMDI metadata files in an SQL database and answers queries
 * against it. Work runs either in place or in bootstrap mode, where data goes to TMP-prefixed
 * tables that finishUpdate later renames over the old ones before building indexes. Each Session
 * or Catalogue node is parsed by MDDigester into a tree of MDTable objects, which storeMDTable
 * walks recursively, passing a growing list of foreign key ids to IMDIDBTable inserts. The static
 * admin table name, the static bootstrap flag and the IMDIDBTable table names are shared by all
 * instances, and changes to them happen while holding staticSyncFlag.
 */
package nl.zendatix.imdidb;

import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nl.zendatix.corpusstructure.Node;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.util.DBConnection;
import nl.zendatix.util.OurURL;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * IMDIDBImpl: For storing indexing-relevant IMDI data into an SQL database.
 * Parses IMDI files and stores the data in the database in a model:
 * @see nl.zendatix.imdidb.IMDIRdbModel
 */
public class IMDIDBImpl extends DBImpl implements IMDIDB {
    /**
     * Static and mutable: bootstrap mode prefixes it with TMP, and renameTmpAdminTable strips the
     * prefix again, so every instance sees the current name.
     */
    private static String adminTableName = "IMDIADMIN";
    /**
     * Key names used as the Name column in the admin table.
     */
    private static final String IMDI_VERSION = "IMDI_VERSION";
    private static final String CREATION_DATE = "CREATION_DATE";
    /**
     * Written to the admin table in bootstrap mode; otherwise replaced by the stored value, or
     * null when that value cannot be read.
     */
    private String imdiVersion = "3.0";
    /**
     * Guards against two bootstrap runs at once; set by the constructor and cleared only by
     * finishUpdate.
     */
    private static boolean bootstrapMode = false;
    /**
     * Counts constructed instances; it appears in the shutdown log message.
     */
    static int instanceCount = 0;

    /**
     * Sets the same logger for this class hierarchy and for IMDIDBTable, whose static methods do
     * the table work.
     */
    public static void setLogger(Logger l) {
        DBImpl.setLogger(l);
        IMDIDBTable.setLogger(l);
    }



    /**
     * Passes fixed strings as the database name, user and password, without bootstrap mode.
     */
    public IMDIDBImpl() {
        this("lams.Configuration.IMDIDBname", false, "lams.Configuration.IMDIDBuser", "lams.Configuration.IMDIDBpasswd");
    }

    public IMDIDBImpl(String dbname) {
        this(dbname, false, null, null);
    }

    public IMDIDBImpl(String dbname, boolean bootstrapMode) {
        this(dbname, bootstrapMode, null, null);
    }

    /**
	 * @param dbname name of the database(connection)
	 * @param bootstrapMode true/false: bootstrap or not
	 * @param user username for the database
	 * @param passwd password for the database
     */
    public IMDIDBImpl(String dbname, boolean bootstrapMode, String user, String passwd) {
        logger.debug("IMDIDBImpl: constr(): dbname=" + dbname + ", bootstrap=" + bootstrapMode);
        // Everything below touches static state shared with other instances, so it runs under the
        // shared lock.
        synchronized (staticSyncFlag) {
            db = new DBConnection(dbname, user, passwd, "IMDIDBImpl:constr()");
            // A second bootstrap request while one is active marks this instance as failed and
            // leaves the shared state untouched; the connection opened just above is kept. A
            // non-bootstrap instance leaves an active bootstrap run in place.
            if (bootstrapMode && IMDIDBImpl.bootstrapMode) {
                logger.error("IMDIDBImpl: ERROR: attempt to use bootstrap mode more than once at a time");
                setStatus(false);
                return;
            } else if (bootstrapMode) {
                IMDIDBImpl.bootstrapMode = bootstrapMode;
            }
            // Tells IMDIDBTable which mode is active before any table work starts.
            IMDIDBTable.setBootstrapMode(IMDIDBImpl.bootstrapMode);
            instanceCount++;
            setStatus(db.getStatus());
            // Stops here when the connection could not be set up, so no table is read or created.
            if (!getStatus()) {
                logger.error("IMDIDBImpl: ERROR creating DB for " + dbname);
                return;
            }
            initPreparedStatements();

            // Bootstrap order matters: leftover TMP tables are dropped first, while adminTableName
            // still has no prefix, so the drop targets TMPIMDIADMIN; only then are the names
            // switched to TMP and the new tables set up and filled.
            if (bootstrapMode) {
                dropTmpTables();
                IMDIDBTable.setTmpTableNames();
                adminTableName = "TMP" + adminTableName;
                init();
                insertAdminKey(IMDI_VERSION, imdiVersion);
                insertAdminKey(CREATION_DATE, (new java.util.Date()).toString());
            } else {
                // Outside bootstrap the version comes from the existing admin table; null means no
                // row or an SQL error.
                imdiVersion = getAdminKey(IMDI_VERSION);
                if (imdiVersion == null) {
                    logger.error("IMDIDBImpl: constr(): error getting values from Admin table");
                }
            }
        }
    }

    /**
     * Flushes all tables to the database
     */
    public void flush() {
        // Writes out data that IMDIDBTable still holds for every table through this connection.
        IMDIDBTable.flushAllTables(db);
    }

    /**
     * Returns the names of the metadata tables in the database
     */
    public Vector getTableNames() {
        // Passes IMDIMD_ as the prefix that IMDIDBTable uses to pick metadata tables.
        return IMDIDBTable.getTableNames(db, "IMDIMD_");
    }

    /***
     * Dumps a table in a tab-separated format
     * @param tableName the table to dump
     * @param w the writer to dump to
     * @throws IOException
     */
    public boolean dumpTable(String tableName, Writer w) throws IOException {
        logger.info("dumptable: " + tableName);
        // Without a working connection nothing is written and false is returned.
        if (!getStatus()) {
            logger.error("IMDIDBImpl:dumpTable(): No connection: status=false");
            return false;
        }
        Statement statement = null;
        ResultSet rs = null;
        String cmd = "SELECT * FROM " + tableName;
        try {
            // The name is built into the SELECT, so it must first match a table reported by the
            // database metadata; a null name or an unknown name returns false before any query
            // runs.
            if (tableName == null || !isExistingTable(tableName)) {
                logger.error("IMDIDBImpl:dumpTable(): unknown table: " + tableName);
                return false;
            }
            statement = db.getConnection().createStatement();
            rs = statement.executeQuery(cmd);
            ResultSetMetaData rsmd = rs.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            // Header line: # followed by each column name plus a tab, so columns A and B give
            // "#A\tB\t" and a newline.
            w.write("#");
            for (int i = 0; i < numberOfColumns; i++)
                w.write(rsmd.getColumnName(i + 1) + "\t");
            w.write("\n");
            while (rs.next()) {
                String value;
                // Data rows put tabs only between values, not after the last one, and a NULL cell
                // prints as NULL.
                for (int i = 0; i < numberOfColumns - 1; i++) {
                    value = rs.getString(i + 1);
                    writeColumn(value, w);
                    w.write("\t");
                }
                value = rs.getString(numberOfColumns);
                writeColumn(value, w);
                w.write("\n");
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            return false;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqle) {
                };
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                };
            }
            statement = null;
            rs = null;
        }
        return true;
    }

    /**
     * Checks whether the given name is a table in the database, optionally qualified by its schema
     */
    private boolean isExistingTable(String tableName) throws SQLException {
        // Lists all tables of all catalogs and schemas, and the loop stops at the first match.
        ResultSet tables = db.getConnection().getMetaData().getTables(null, null, null, null);
        try {
            while (tables.next()) {
                String name = tables.getString("TABLE_NAME");
                String schema = tables.getString("TABLE_SCHEM");
                // Comparison ignores case and accepts either the bare name or schema.name, so
                // "public.imdiadmin" matches a table IMDIADMIN in schema PUBLIC.
                if (tableName.equalsIgnoreCase(name)
                        || (schema != null && tableName.equalsIgnoreCase(schema + "." + name))) {
                    return true;
                }
            }
        } finally {
            tables.close();
        }
        return false;
    }

    /**
     * Writes a column value, or NULL if there is none
     */
    private void writeColumn(String value, Writer w) throws IOException {
        if (value != null)
            w.write(value);
        else
            w.write("NULL");
    }

    /**
	 * Creates the indexes; in bootstrap mode also replaces the old tables by the temporary ones
     */
    public void finishUpdate() {
        logger.debug("IMDIDBImpl: finishUpdate called");
        // Holds the shared lock because the static mode flag and table names change here.
        synchronized (staticSyncFlag) {
            // Outside bootstrap the tables already carry their final names, so only the indexes
            // are created.
            if (!bootstrapMode) {
                IMDIDBTable.createAllIndexes(db);
            }
            if (bootstrapMode) {
                logger.debug("IMDIDBImpl: finishUpdate: dropping old DB objects, renaming tables, creating new indexes");
                // Uses reset() from DBImpl before renaming; the admin table is renamed before the
                // data tables.
                reset();
                renameTmpAdminTable();
                IMDIDBTable.renameTmpTables(db);
                // Names switch back to non-temporary ones before createAllIndexes runs, so indexes
                // are created for the renamed tables.
                IMDIDBTable.unsetTmpTableNames();
                IMDIDBTable.createAllIndexes(db);
                // Clearing the flag lets a later instance start a new bootstrap run.
                bootstrapMode = false;
            }
            // Runs in both modes, after the index step.
            IMDIDBTable.closeAll();
        }
    }

    /**
     * Overrides: shutdown(), in class DBImpl
     * a synchronized shutdown of the database connection
     */
    @Override
    public void shutdown() {
        logger.debug("IMDIDBImpl: shutdown called");
        synchronized (staticSyncFlag) {
            // SHUTDOWN COMPACT is sent only when dbType is 2; for other types only close() runs.
            if (db.dbType == 2) {
                String cmd = "SHUTDOWN COMPACT";
                logger.debug("IMDIDBImpl:" + instanceCount + " shutdown()");
                Statement statement = null;
                try {
                    statement = db.getConnection().createStatement();
                    statement.execute(cmd);
                } catch (SQLException sqle) {
                    // An error whose text says the database is already shut down is logged at
                    // debug level only; any other error is logged as an error.
                    if (sqle.toString().indexOf("is shutdown") != -1) {
                        logger.debug("database already shutdown");
                    } else {
                        logger.error("IMDIDBImpl: shutdown(): SQLException: ", sqle);
                    }
                } finally {
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (SQLException sqle) {
                        }
                    }
                    statement = null;
                }
            }
        }
        // Called outside the lock and in every case, even after a failed shutdown command.
        close();
    }

    /**
     * processes an imdi xml file with the important data into db
     *
     * @param node the node to process
     * @param url the imdi file's url
     * @param treePath the tree path stored with the node
     * @return true on success, false on error
     */
    public boolean addIMDINode(Node node, OurURL url, String treePath) {
        // Returns false for node types other than the two handled ones, and on any parse, IO or
        // SQL error.
        return processIMDINode(node, url, treePath);
    }

    public boolean deleteIMDINode(String imdiNodeId) {
        // Always returns true; IMDIDBTable removes the node's rows from every table.
        IMDIDBTable.deleteFromAllTables(db, imdiNodeId);
        return true;
    }

    /**
     * Runs the queries and returns the matches as arrays of node id, tree path and code
     *
     * @param nodeIdsToFilter set of node ids to restrict the search to
     */
    public List getDBMatches(String[] queries, int limit, int offset, Set nodeIdsToFilter) {
        // IMDIQueryToSQL turns the queries, paging values and node-id filter into one SQL string.
        IMDIQueryToSQL iq = new IMDIQueryToSQL();
        if (!getStatus()) {
            logger.error("IMDIDBImpl:getIMDINodesByQuery(): No connection: status=false");
            // Null means no connection or an SQL error; an empty list means the query ran but
            // matched nothing.
            return null;
        }
        String sql = iq.IMDIqueryToSQL(queries, limit, offset, nodeIdsToFilter);
        Statement stat = null;
        ResultSet rs = null;
        try {
            stat = db.getConnection().createStatement();
            rs = stat.executeQuery(sql);
            List hs = new ArrayList();
            while (rs.next()) {
                String[] tarr = new String[3];
                // Each match becomes {node id, tree path, code}; the integer NODEID is converted
                // back to the node id string form.
                tarr[0] = NodeIdUtils.TONODEID(rs.getInt("NODEID"));
                // TREEPATH and CODE are read separately, so when the generated SQL lacks one of
                // them that slot stays null and the row is still kept.
                try {
                    tarr[1] = rs.getString("TREEPATH");
                } catch (java.sql.SQLException sqle) {
                }
                try {
                    tarr[2] = rs.getString("CODE");
                } catch (java.sql.SQLException sqle) {
                }
                hs.add(tarr);
            }
            return hs;
        } catch (SQLException sqle) {
            logger.error("IMDIDBImpl: getIMDINodesByQuery(): SQLException ", sqle);
            return null;
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException sqle) {
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException sqle) {
            }
            stat = null;
            rs = null;
        }
    }

    @Override
    protected boolean createTables() {
        // Only the admin table is created here; data tables are obtained through IMDIDBTable.get
        // while nodes are stored.
        return createAdminTable();
    }

    protected void dropTmpTables() {
        logger.debug("IMDIDBImpl: dropTmpTables called");
        // Removes the temporary admin table and every temporary data table left by an earlier
        // bootstrap run.
        dropTable("TMP" + adminTableName);
        IMDIDBTable.deleteAllTmpTables(db);
    }

    @Override
    protected void dropOldTables() {
        logger.debug("IMDIDBImpl: dropOldTables called");
        String name = adminTableName;
        // During bootstrap the name carries the TMP prefix, so the first three characters are cut
        // to drop the permanent table, e.g. TMPIMDIADMIN gives IMDIADMIN.
        if (adminTableName.startsWith("TMP")) {
            name = name.substring(3);
        }
        dropTable(name);
        IMDIDBTable.deleteAllTables(db);
    }

    @Override
    protected boolean createIndexes() {
        return true;
    }

    @Override
    protected void dropOldIndexes() {
        logger.debug("IMDIDBImpl: dropOldIndexes called");
    }

    @Override
    protected boolean initPreparedStatements() {
        return true;
    }

    @Override
    protected void closePreparedStatements() {
    }

    protected void dropPreparedStatements() {
    }

    private void insertAdminKey(String name, String value) {
        Statement stat = null;
        try {
            stat = db.getConnection().createStatement();
            // Name and value are put into the SQL text directly; errors are only logged, so the
            // caller does not learn whether the row was written.
            stat.execute("INSERT INTO " + adminTableName + " (Name,Value) VALUES('" + name + "', '" + value + "')");
        } catch (SQLException sqle) {
            logger.error("IMDIDBImpl: insertAdminKey(): SQLException ", sqle);
        } finally {
            try {
                stat.close();
            } catch (SQLException e) {
            }
            stat = null;
        }
    }

    private String getAdminKey(String name) {
        java.sql.PreparedStatement ps = null;
        String answer = null;
        ResultSet rs = null;
        try {
            // Reads from whichever admin table name is current, the TMP one in bootstrap mode.
            ps = db.getConnection().prepareStatement("SELECT Value FROM " + adminTableName + " WHERE NAME = ?");
            ps.clearParameters();
            ps.setString(1, name);
            rs = ps.executeQuery();
            // Several rows with the same name are joined by semicolons, so "3.0" and "3.1" give
            // "3.0;3.1"; no rows give null, and a null value adds nothing but is logged.
            while (rs.next()) {
                if (answer == null) {
                    answer = "";
                } else {
                    answer += ";";
                }
                Object o = rs.getObject(1);
                if (o != null) {
                    answer += o.toString();
                } else {
                    logger.error("getAdminKey: " + name + " error Object is null");
                }
            }
            return answer;
        } catch (SQLException sqle) {
            logger.error("getAdminKey: SQLException: ", sqle);
            return null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
            ps = null;
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                }
            }
            rs = null;
        }
    }

    private void renameTmpAdminTable() {
        logger.debug("IMDIDBImpl: RenameTmpAdminTable");
        Statement stat = null;
        // Does nothing unless the current name has the TMP prefix, so a second call has no effect.
        if (adminTableName.startsWith("TMP")) {
            try {
                stat = db.getConnection().createStatement();
                stat.execute("ALTER TABLE " + adminTableName + " RENAME TO " + adminTableName.substring(3));
                // The static name is updated only after the ALTER succeeds; on failure it keeps
                // the TMP prefix.
                adminTableName = adminTableName.substring(3);
            } catch (SQLException sqle) {
                logger.error("IMDIDBImpl: renameTmpAdminTable(): SQLException", sqle);
            } finally {
                try {
                    stat.close();
                } catch (SQLException sqle) {
                };
                stat = null;
            }
        }
    }

    private boolean createAdminTable() {
        logger.debug("IMDIDBImpl: Creating Admin table");
        Statement stat = null;
        try {
            stat = db.getConnection().createStatement();
            // db.tableType is placed between CREATE and TABLE, and both columns are VARCHAR.
            stat.execute("CREATE " + db.tableType + " TABLE " + adminTableName + " (Name VARCHAR, Value VARCHAR)");
            // A fresh admin table starts with the row UPDATEINPROGRESS=TRUE, and select access is
            // then granted to PUBLIC; any failing step returns false.
            stat.execute("INSERT INTO " + adminTableName + " ( NAME, VALUE) VALUES('UPDATEINPROGRESS','TRUE')");
            stat.execute("GRANT SELECT ON " + adminTableName + " TO PUBLIC");
        } catch (SQLException sqle) {
            logger.error("IMDIDBImpl: createAdminTable(): SQLException ", sqle);
            return false;
        } finally {
            try {
                stat.close();
            } catch (SQLException sqle) {
            }
            stat = null;
        }
        return true;
    }

    private void dropTable(String tableName) {
        Statement stat = null;
        try {
            stat = db.getConnection().createStatement();
            String cmd = "DROP TABLE " + tableName;
            // When dbType is 1, IF EXISTS is added so a missing table does not raise an error.
            if (db.dbType == 1)
                cmd = "DROP TABLE IF EXISTS " + tableName;
            stat.executeUpdate(cmd);
            logger.debug("IMDIDBImpl:dropTable() Dropped table: " + tableName);
        } catch (SQLException sqle) {
            // Failures for TMP tables are not logged, so clearing absent temporary tables at
            // bootstrap start stays quiet.
            if (!tableName.startsWith("TMP"))
                logger.error("IMDIDBImpl:dropTable() Error dropping table: " + tableName + ", " + sqle);
        } finally {
            try {
                if (stat != null)
                    stat.close();
            } catch (SQLException sqle) {
            }
            stat = null;
        }
    }

    /**
     * Used to get MD values of a Catalogue, and a Session node
     *
     * @param node The node to be processed
     * @param url the url of the node
     * @return true on success, false on error
     */
    private boolean processIMDINode(Node node, OurURL url, String treePath) {

        boolean result = false;
        try {
            // Node type 1 is parsed with processSessionNode and type 128 with
            // processCatalogueNode; any other type leaves result false.
            switch (node.getNodeType()) {
                case 1: {
                    MDTable sessionTable = MDDigester.processSessionNode(url);
                    // The tree path is added as a column of the top-level table only, so it is
                    // stored once per node.
                    sessionTable.addColumn("TREEPATH",treePath);
                    result = processTable(node, url, sessionTable);
                    break;
                }
                case 128: {
                    MDTable catalogTable = MDDigester.processCatalogueNode(url);
                    catalogTable.addColumn("TREEPATH",treePath);
                    result = processTable(node, url, catalogTable);
                    break;
                }
                default: {
                }
            }
        } catch (SAXException e) {
            logger.error("Error while parsing node= " + node + ", url=" + url, e);
        } catch (IOException e) {
            logger.error("IO error while processing node= " + node + ", url=" + url, e);
        } catch (SQLException e) {
            logger.error("Error while persisting node= " + node + ", url=" + url, e);
        }
        return result;
    }

    /**
     * Recursively walks down an MDTable-List, taking care of any sub-lists.
     * <p>Inserts all the data from the digester, into the database.
     */
    private boolean processTable(Node node, OurURL url, MDTable table) throws SQLException {
        // The node id, converted to an int, is the first foreign key shared by every row of this
        // node.
        int id = NodeIdUtils.TOINT(node.getNodeId());
        LinkedList<Integer> foreignKeyIds = new LinkedList<Integer>();
        foreignKeyIds.add(id);
        storeMDTable(table, foreignKeyIds, url, table.getTableName());
        return true;
    }

    /**
     * Stores one MDTable and then its sub-tables depth first. The key list has one entry for the
     * node plus one instance index per nesting level, and its size tells IMDIDBTable.get how deep
     * the table sits. The list is changed in place, so its length and contents must match the
     * depth at every step.
     */
    private void storeMDTable(MDTable table, LinkedList<Integer> foreignKeyIds, OurURL url, String mainTableName) throws SQLException {
        String tableName=table.getTableName();
        IMDIDBTable imdidbTable = IMDIDBTable.get(db, tableName, foreignKeyIds.size(), true, mainTableName);
        // store all columns
        List<MDTable.MDColumn> columns=table.getColumns();
        for (Iterator<MDTable.MDColumn> iterator = columns.iterator(); iterator.hasNext(); ) {
            MDTable.MDColumn column = iterator.next();
            // Each column is inserted with its adjusted value and type, keyed by the whole current
            // id list.
            imdidbTable.insert(column.getName(), adjustColumnValue(column, url), adjustColumnType(column.getType()), foreignKeyIds);
        }
        // store all sub-tables
        List<MDTable> tables=table.getTables();
        int tableInstanceCount=0;
        Map<String,Integer> tableNames=new HashMap<String,Integer>();
        for (int i = 0; i < tables.size(); i++) {
            MDTable subTable = tables.get(i);
            // The index is 0 when a sub-table name appears for the first time and one more than
            // the last index of that name otherwise, so the sequence A, A, B, A gives 0, 1, 0, 2.
            Integer lastCount=tableNames.get(subTable.getTableName());
            tableInstanceCount = lastCount==null ? 0 : lastCount+1;
            tableNames.put(subTable.getTableName(),tableInstanceCount);
            // The index is appended before the recursive call and removed after it, so each
            // sibling starts from the same parent key list, e.g. node 42 gives [42,0] and [42,1]
            // for two A tables.
            foreignKeyIds.addLast(tableInstanceCount);
            storeMDTable(subTable,foreignKeyIds,url,mainTableName);
            foreignKeyIds.removeLast();
        }
    }

    /**
     * Use the HSQLDB builtin type to make these VARCHARs case insensitive.
     */
    private String adjustColumnType(String type) {
        // When dbType is not 2, and for every type except VARCHAR, the type passes through
        // unchanged.
        if (db.dbType == 2 && "VARCHAR".equals(type)) {    
            return "VARCHAR_IGNORECASE";
        } else  {
            return type;
        }
    }

    /**
     * Normalises a column value by name: an exact Age name and names ending in Date become numbers
     * as strings, names ending in Link become URLs, and other values pass through unchanged.
     */
    private String adjustColumnValue(MDTable.MDColumn column, OurURL url) {
        String result=null;
        String name=column.getName();
        String value=column.getValue();

        if ( name.equals("Age") ) {
            try {
                Float age=IMDIRdbModel.agePeriodToFloat(value);
                // A value the converter maps to null stays null; a NumberFormatException is logged
                // as a warning and also gives null.
                if (age!=null)
                    result=age.toString();
            }
            catch(NumberFormatException e){
                logger.warn("Illegal age format: "+value+" in file "+url);
                result=null;
            }
        }
        else if (name.endsWith("Date")) {
            try {
                Float date = IMDIRdbModel.datePeriodToFloat(value);
                if (date!=null)
                    result = date.toString();
            }
            catch(NumberFormatException e){
                logger.warn("Illegal date format: "+value+" in file "+url);
                result=null;
            }
        }
        else if (name.endsWith("Link")) {
            // Relative links are resolved against the file's URL, absolute ones are stored as
            // they are, and empty and notyet: links stay null.
            if (!(value.equals("") || value.startsWith("notyet:") ||
                    value.startsWith("file:") || value.startsWith("http:") ||
                    value.startsWith("ftp:"))) {
                try {
                    result=new OurURL(url, value).toString();
                }
                catch (MalformedURLException mue) {
                    logger.error("ERROR IMDI2RDB making url from "+value+" in file "+url);
                    result="";
                }
            }
            else if (!(value.equals("") || value.startsWith("notyet:"))) {
                result=value;
            }
        }
        else {
            result=value;
        }

        // enable correct use of avg and sum in sql:
        if ( (column.getType().equals("INTEGER") || column.getType().equals("DECIMAL")) && result != null && (result.equalsIgnoreCase("Unknown") || result.equals("Unspecified"))) {
            result = null;
        }

        return result;
    }

    /**
     * Resolves the IMDI schemas from the current directory
     */
    public class MyEntityResolver implements EntityResolver {

        /**
         * Matches on the end of the system id and opens the file from the working directory; a
         * missing file or any other id returns null, which per SAX lets the parser resolve the id
         * itself.
         */
        public InputSource resolveEntity(String pubId, String sysId) {

            if (sysId.endsWith("IMDI_3.0.xsd")) {
                try {
                    return new InputSource(
                            new java.io.FileInputStream(new java.io.File("IMDI_3.0.xsd")));
                } catch (java.io.FileNotFoundException fnfe) {
                    logger.debug("IMDI2RDB: put IMDI_3.0.xsd in current dir!!!");
                    return null;
                }
            } else if (sysId.endsWith("IMDI.xsd")) {
                try {
                    return new InputSource(
                            new java.io.FileInputStream(new java.io.File("IMDI.xsd")));
                } catch (java.io.FileNotFoundException fnfe) {
                    logger.debug("IMDI2RDB: put IMDI.xsd in current dir!!!");
                    return null;
                }
            } else {
                return null;
            }
        }
    }
}
