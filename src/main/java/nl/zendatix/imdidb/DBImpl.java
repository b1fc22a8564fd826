/*
 * Abstract base for database access that holds one DBConnection and a status flag, and leaves
 * table, index and prepared-statement handling to subclasses. init and reset run the subclass's
 * create or drop steps; init does so while holding the lock of the shared static string, so table
 * creation is serialized across instances. close releases prepared statements before dropping the
 * connection.
 */
package nl.zendatix.imdidb;

import nl.zendatix.util.DBConnection;

import org.apache.log4j.Logger;

/**
 * <b> the DBImpl class </b>
 * <p>
 * A database API interface,
 * all database access operations are performed via this class
 */
public abstract class DBImpl {
    /** Sync flag for altering static class members */
    protected static String staticSyncFlag = "dummy";
    private static boolean checkedDB = false; // remember across instances whether check was already successful
    private boolean status = false;
    /** the connection to the database */
    protected DBConnection db = null;
    /**
     * One static logger is shared by all instances and subclasses; setLogger replaces it for all
     * of them.
     */
    protected static Logger logger = Logger.getLogger(IMDIDB.class.getName());

    public static void setLogger(Logger l) {
		logger = l;
    }

    /**
     * Initializes the database interface by creating the tables if they are not present yet
     * @return true if successfully completed 
     */
    public boolean init() {
	synchronized (staticSyncFlag) {
	    // A subclass must have set db before init is called; this class leaves it null.
	    if (! db.getStatus()) {
		logger.error("DBImpl: init() ERROR status = false");
		setStatus(false);
		return false;
	    }
	    // A failed createTables returns false without changing the status flag.
	    if (! createTables())
		return false;
	}
	return true;
    }


    public void reset() {
	// Indexes are dropped before tables.
	dropOldIndexes();
	dropOldTables();
    }

    /**
     * Release resources and shuts down the database. 
     */
    public abstract void shutdown();

    /**
     * Close prepared statements and the database connection
     */
    public synchronized void close() {
	// Prepared statements are closed first, while the connection is still open.
	closePreparedStatements();
	if (db != null) {
	    db.close();
	}
	// With db null, a later close only runs closePreparedStatements again.
	db = null;
    }

    protected abstract boolean createTables();   // Should be overwritten if the database should be implemented in some other way
    protected abstract boolean createIndexes();  // Should be overwritten if the database should be implemented in some other way

    protected abstract void dropOldTables();     // Should be overwritten if the database should be implemented in some other way
    protected abstract void dropOldIndexes();    // Should be overwritten if the database should be implemented in some other way

    protected abstract boolean initPreparedStatements();
    protected abstract void closePreparedStatements();


    /**
     * @return The database status, either true or false
     */
    public boolean getStatus() {
	return status;
    }

    /**
     * Changes the database status 
     * @param st the new database status
     */
    protected synchronized void setStatus(boolean st) {
	this.status = st;
    }
}
