/*
 * Looks up archive objects stored as handle records and reads their typed values (URL, checksum,
 * PID, times, size, rights, on-site flag) from a handle SQL database or, failing that, from the
 * handle network resolver. Each constructor first sets up the network resolver, then optionally
 * loads a handle-server config or JDBC settings to open SQL storage; SQL is only used when the
 * shared access context's handle prefix is homed in that database. Every forward lookup goes
 * through fetchHandleData, which picks SQL or network, while reverse lookups (value to handle) and
 * change listings need the SQL connection and a shared prepared statement. In translation mode,
 * node ids are turned into handles on the way in and handles back into node ids on the way out. A
 * single status flag, updated by init, setArchiveRoots, getStatus and close, gates every lookup.
 */
package nl.zendatix.corpusstructure;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import net.handle.hdllib.Encoder;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleResolver;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.Interface;
import net.handle.hdllib.MemCache;
import net.handle.hdllib.Util;
import net.handle.server.SQLHandleStorage;
import net.handle.util.StreamTable;

import nl.zendatix.util.DBConnection;
import nl.zendatix.util.OurURL;

import org.apache.log4j.Logger;

public class ArchiveObjectsDBImplHS implements ArchiveObjectsDB {

    protected static Logger logger =
	    Logger.getLogger(ArchiveObjectsDBImplHS.class.getName());

    /**
     * Static, so one access context is shared by all instances; setArchiveRoots on any instance
     * replaces it for every other one.
     */
    protected static ArchiveAccessContext aac = null;

    static {
	aac = new ArchiveAccessContext();

	// The system property "Properties" can name a different property file; otherwise the default
	// name given here is loaded after the archive roots.
	Properties myProps = new Properties(System.getProperties());
	String propertyfile =
		myProps.getProperty("Properties", "CorpusStructure.props");
	aac.loadPropertyFile("ArchiveRoots");
	aac.loadPropertyFile(propertyfile);
    }

    /**
     * Read from sql_read_only in the SQL settings; kept here but not consulted by the lookups.
     */
    protected String readOnlySetting = null;
    /**
     * When true, ids passed in are node ids to convert to handles with the current prefix, and
     * handles returned are converted back.
     */
    protected boolean translationMode = false;
    protected HandleResolver resolver = null;
    /**
     * True only after SQL storage opened and the current handle prefix was found homed in it;
     * decides between SQL and network in fetchHandleData.
     */
    protected boolean useSQL = false;
    protected SQLHandleStorage sqlhs = null;
    protected DBConnection db = null;
    /**
     * Shared reverse-lookup query by value type and data; callers synchronize on it because one
     * statement serves all threads.
     */
    private PreparedStatement handleByContentSTM = null;
    /**
     * Gate for all lookups: set true by initResolver and successful initDomain or setArchiveRoots,
     * cleared by close and by getStatus when a needed backend is gone.
     */
    private boolean status = false;

    /**
     * Builds the network resolver with two memory caches, one of them for certified answers, and a
     * preferred protocol order, then marks the object usable so it works in pure network mode.
     */
    private void initResolver() {
	int protos[] = new int[2];
	protos[0] = Interface.SP_HDL_TCP;
	protos[1] = Interface.SP_HDL_HTTP;

	MemCache cache = new MemCache();
	MemCache certifiedCache = new MemCache();
	cache.setMaximumSize(16777216);
	certifiedCache.setMaximumSize(16777216);

	resolver = new HandleResolver();
	if (resolver == null) {
	    return;
	}

	resolver.setCache(cache);
	resolver.setCertifiedCache(certifiedCache);
	resolver.setPreferredProtocols(protos);
	status = true;
    }

    /**
     * Opens the project's own JDBC connection next to the handle storage, because reverse lookups
     * and change listings run raw SQL that the handle storage does not offer; returns false if the
     * statement cannot be prepared or the connection reports a bad status.
     */
    private boolean initSQL(StreamTable sqlConfig) {
	String dbURL = sqlConfig.getStr("sql_url");
	db =
		new DBConnection(dbURL, sqlConfig.getStr("sql_login"),
			sqlConfig.getStr("sql_passwd"),
			"ArchiveObjectsDBImplHS:initSQL()");

	readOnlySetting = sqlConfig.getStr("sql_read_only");

	Connection con = null;
	try {
	    con = db.getConnection();
	    handleByContentSTM =
		    con
			    .prepareStatement("SELECT HANDLE,IDX FROM HANDLES WHERE TYPE=? AND DATA=?");
	} catch (SQLException sqle) {
	    logger.error("initSQL: could not prepare SQL statements: ", sqle);
	    return false;
	}
	return db.getStatus();
    }

    /**
     * Opens SQL handle storage from the given settings; on any failure sqlhs stays null and useSQL
     * false, so lookups fall back to the network resolver.
     */
    private void initDomain(StreamTable sqlConfig) {
	translationMode = false;
	useSQL = false;

	logger.debug("ArchiveObjectsDBImplHS: open SQLHandleStorage");

	try {
	    sqlhs = new SQLHandleStorage();
	} catch (Exception e) {
	    logger.error("initDomain: " + e);
	    sqlhs = null;
	}

	if (sqlConfig == null) {
	    logger
		    .error("initDomain: sql_settings missing in config server_config");
	    sqlhs = null;
	}
	// Reached both when the storage object cannot be created and when the settings are missing.
	if (sqlhs == null) {
	    logger.warn("initDomain: cannot open SQL connection");
	    return; // fall back to TCP
	}

	try {
	    sqlhs.init(sqlConfig);
	    logger.debug("initDomain: sqlhs.init done");

	    // Both the handle storage and the separate JDBC connection must come up; if the second
	    // fails, SQL is dropped entirely.
	    if (!initSQL(sqlConfig)) {
		logger.error("initDomain: SQL init failed");
		sqlhs.shutdown();
		db.close();
		sqlhs = null;
		return; // fall back to TCP
	    }
	} catch (HandleException he) {
	    logger.error(
		    "initDomain: Handle Exception during SQL init: " + he, he);
	    sqlhs = null;
	    return; // fall back to TCP
	} catch (Exception e) {
	    logger
		    .error(
			    "initDomain: could not use the given DB connection configuration, error: "
				    + e, e);
	    sqlhs = null;
	    return; // fall back to TCP
	}

	// only use DB for prefix we can handle
	String prefix = aac.getHandlePrefix();
	if ((prefix != null) && haveNA(prefix)) {
	    useSQL = true;
	    logger.debug("Prefix is homed at this SQL DB: " + prefix);
	} else {
	    useSQL = false;
	    logger.warn("SQL DB ignored until known prefix is selected! "
		    + "Unknown prefix: " + prefix);
	    // keep sqlhs open, may already be useful later if aac was
	    // initializes before we are called
	}
	// Set even when useSQL stays false, because the network resolver remains usable.
	status = true;
    }

    /**
     * Accepts a file or a directory; for a directory the file config.dct inside it is read. Only a
     * server_config whose storage_type is "sql" leads to initDomain; any exception while reading
     * or casting leaves useSQL false.
     */
    protected void loadConfigFile(String configFileName) {
	try {
	    StreamTable config = new StreamTable();
	    File configFileFile = new File(configFileName);
	    if (configFileFile.isDirectory())
		configFileName +=
			File.separator + "config.dct";
	    config.readFromFile(configFileName);
	    config = (StreamTable) config.get("server_config");
	    if (!"sql".equals(config.getStr("storage_type"))) {
		logger.error("constructor: " + configFileName
			+ " has no SQL storage info");
	    } else {
		StreamTable sqlConfig =
			(StreamTable) config.get("sql_settings");
		initDomain(sqlConfig);
	    }
	} catch (Exception e) {
	    logger.error("constructor: could not use config from "
		    + configFileName);
	    useSQL = false;
	}
    }

    /**
     * Asks the SQL storage whether it holds the naming-authority handle "0.NA/" plus the prefix,
     * meaning handles under that prefix are stored locally; a storage error counts as not homed.
     */
    protected boolean haveNA(String prefix) {
	byte naHandle[] = Util.encodeString("0.NA/" + prefix);
	logger.debug("haveNA: NA Test: '0.NA/" + prefix + "'");
	try {
	    if (sqlhs.haveNA(naHandle))
		return true;
	    logger.warn("haveNA: SQL storage accessible but prefix "
		    + prefix + " is not homed in it.");
	    return false;
	} catch (HandleException he) {
	    logger.error("haveNA: Handle Exception: " + he);
	    return false;
	}
    }



    // parameterless constructor
    public ArchiveObjectsDBImplHS() {
	// The resolver is set up first so the object can still answer over the network if no config
	// property is set or the config fails.
	initResolver();

	translationMode = false;

	// try to read configuration
	Properties myProps = new Properties(System.getProperties());
	String configFileName = myProps.getProperty("HandleSystemConfig");

	if (configFileName != null) {
	    logger.debug("ArchiveObjectsDBImplHS: Using config file "
		    + configFileName);
	    loadConfigFile(configFileName);
	} else {
	    logger
		    .debug("ArchiveObjectsDBImplHS: Read-only HS via TCP/IP, no HandleSystemConfig property");
	}
    }

    /**
     * Network-only instance: no SQL storage is opened, so reverse lookups and change listings
     * return null.
     */
    public ArchiveObjectsDBImplHS(boolean translate) {
	initResolver();

	translationMode = translate;
    }

    // read config file, translate flag
    public ArchiveObjectsDBImplHS(String configFileName, boolean translate) {
	initResolver();

	loadConfigFile(configFileName);
	// after loadConfigFile, whose initDomain clears the flag
	translationMode = translate;

	// useSQL already set in loadConfigFile()
    }

    // read config settings from JDBC parameters, for read-write access
    public ArchiveObjectsDBImplHS(String jdbcurl, String username,
	    String password, String drivername) {
	initResolver();

	translationMode = false;

	if (username == null)
	    username = "imdiArchive";
	if (password == null)
	    password = "";

	if (drivername == null) {
	    if (jdbcurl.startsWith("jdbc:hsqldb"))
		drivername = "org.hsqldb.jdbcDriver";
	    if (jdbcurl.startsWith("jdbc:postgresql"))
		drivername = "org.postgresql.Driver";
	}
	if (drivername == null) {
	    logger.error("Unsupported jdbc URL scheme: " + jdbcurl);
	    // Clears the flag set by initResolver, so getStatus reports false and lookups return null
	    // even though the resolver exists.
	    status = false;
	    return;
	}

	StreamTable sqlConfig = new StreamTable();
	sqlConfig.put("sql_url", jdbcurl);
	sqlConfig.put("sql_driver", drivername);
	sqlConfig.put("sql_login", username);
	sqlConfig.put("sql_passwd", password);
	// Marked read-write here, while config files supply their own sql_read_only value.
	sqlConfig.put("sql_read_only", "no");
	initDomain(sqlConfig);
    }

    // read config file, without translation
    public ArchiveObjectsDBImplHS(String configFile) {
	initResolver();

	translationMode = false;
	loadConfigFile(configFile);
    }

    public boolean canWrite() {
	return false;
    }

    /**
     * Replaces the shared access context and re-decides SQL use for its prefix. If no SQL storage
     * was opened nothing else changes; otherwise useSQL follows whether the new prefix is homed in
     * the database.
     */
    public void setArchiveRoots(ArchiveAccessContext userAAC) {
	boolean oldUseSQL = useSQL;
	String prefix = null;

	aac = userAAC;

	prefix = aac.getHandlePrefix();
	logger.info("setArchiveRoots called, new prefix: " + prefix);

	if (sqlhs == null)
	    return;

	if ((prefix != null) && haveNA(prefix)) {
	    useSQL = true;
	    if (!oldUseSQL)
		logger.info("SQL DB activated: New prefix is homed here: "
			+ prefix);
	    else
		logger.debug("SQL DB was already active, "
			+ "new prefix is also homed here: " + prefix);
	} else {
	    logger.warn("SQL DB ignored until known prefix is selected! "
		    + "Unknown prefix: " + prefix);
	    useSQL = false;
	}
        status = true;
    }

    public ArchiveAccessContext getArchiveRoots() {
	return aac;
    }

    public OurURL getObjectURL(String id, int context)
	    throws UnknownNodeException {
	String id2 = translateToHandle(id);
	URI uri = getObjectURI(id2);
	if (uri == null)
	    return null;
	String url = uri.toString();
	if (url.startsWith("hdl:")) {
	    logger.info("getObjectURL: recursion! Handle=" + id2 + ", URL="
		    + url);
	    url = url.substring(4);
	    while (url.startsWith("/"))
		url = url.substring(1);
	    if (aac.getHandlePrefix().equals(
		    NodeIdUtils.handleToPrefix(url))) {
		return getObjectURL(url, context);
	    }
	    url = "hdl:" + url;
	}
	try {
	    // toClassicURL receives this object, so it can call back into these lookups while building
	    // the URL.
	    String classicURL = aac.toClassicURL(url, false, this).toString();
	    URI classicURI = aac.uriInContext(classicURL, context);
	    if (classicURI == null) {
		logger.error("getObjectURL: urlInContext error, "
			+ "context: " + context);
		return null;
	    }
	    return (new OurURL(classicURI.toString()));
	} catch (MalformedURLException mue) {
	    logger.error("getObjectURL: malformed URL for ID: " + id2
		    + " URL: " + url);
	    logger.error("getObjectURL: cannot generate URL: " + mue);
	} catch (URISyntaxException use) {
	    logger.error("getObjectURL: malformed URI for ID: " + id2
		    + " exception: " + use);
	}
	return null;
    }

    /**
     * Returns null when the handle exists but has no URL value; a stored value that is not a valid
     * URI becomes an UnknownNodeException.
     */
    public URI getObjectURI(String id) throws UnknownNodeException {
	String id2 = translateToHandle(id);
	String value = fetchHandleData(id2, "URL");
	if (value == null)
	    return null;
	else {
	    try {
		return aac.stringToURI(value);
	    } catch (URISyntaxException use) {
		logger.error("getObjectURI: DB contained invalid URI: "
			+ value);
		throw new UnknownNodeException("getObjectURI: Bad URI: "
			+ value);
	    }
	}
    }

    /**
     * Takes the PID as a handle directly, with no translation, and uses the stored URL without
     * mapping it to an access context.
     */
    public OurURL getObjectURLForPid(String pid) throws UnknownNodeException {
	String methodSignature = "getObjectURLByPid";
	String urlstr = fetchHandleData(pid, "URL");
	if (urlstr != null) {
	    try {
		return new OurURL(urlstr);
	    } catch (MalformedURLException e) {
		logger.error(methodSignature
			+ ": Failed to create OurURL object from url: "
			+ urlstr, e);
		return null;
	    }
	}
	return null;
    }

    /**
     * Normalises the URL to the table context that stored values use, then re-expresses it via
     * uriInContext before the reverse lookup, which works out the access context again from the
     * resulting URI.
     */
    public String getObjectId(OurURL url, int context) {

	URI uri = null;

	try {
	    uri = aac.uriToTableContext(new URI(url.toString()), context);
	    uri = aac.uriInContext(uri.toString(), ArchiveAccessContext.TABLE_URL_CONTEXT);
        } catch (URISyntaxException use) {
            logger.warn("getObjectId: malformed URI: " + url);
            uri = null;
	}
        if (uri == null)
            return null;
        else
            return getObjectId(uri);
    }

    public String getObjectId(OurURL url) {
	// The access context is guessed from the URL's own form before the URL is normalised.
	int context = aac.getAccessContextFromURI(url.toString());
	return getObjectId(url, context);
    }

    /**
     * Only absolute URIs can be mapped; an unknown access context (-1) falls back to NO_TRANSLATION
     * and the lookup still runs.
     */
    public String getObjectId(URI uri) {

	if ((uri != null) && uri.isAbsolute()) {
	    int context = aac.getAccessContextFromURI(uri.toString());
	    if (context == -1) {
		logger
			.error("getObjectId: Could not guess access context for URL: "
				+ uri);
		context = ArchiveAccessContext.NO_TRANSLATION;
	    }
	    uri = aac.uriToTableContext(uri, context);
	    return getByValue("URL", uri.toString());
	} else {
	    logger
		    .warn("getObjectId: Invalid URI, must specify schema/protocol: "
			    + uri);
	    return null;
	}
    }

    /**
     * Reverse lookup from a PID value to the handle or node id that stores it.
     */
    public String getObjectForPID(String pid) {
	return getByValue("PID", pid);
    }

    /**
     * Finds the handle holding a value of the given type with exactly this data; needs useSQL.
     * Type and data are compared as encoded bytes, so the match is exact and case-sensitive. If
     * several handles match, the first row wins and the others are logged; with no match the
     * result is translateToNodeId(null).
     */
    private String getByValue(String type, String data) {
	if (!useSQL) {
	    logger.error("getByValue: reverse lookup not possible "
		    + "without SQL connection! Name: " + type);
	    return null;
	}
	if (!getStatus()) {
	    logger.error("getByValue: DB connection not active!");
	    return null;
	}

	ResultSet rs = null;
	String handle = null;
	try {
	    synchronized (handleByContentSTM) {
		handleByContentSTM.clearParameters();
		handleByContentSTM.setBytes(1, Util.encodeString(type));
		handleByContentSTM.setBytes(2, Util.encodeString(data));
		rs = handleByContentSTM.executeQuery();
		while (rs.next()) {
		    String aHandle = Util.decodeString(rs.getBytes("HANDLE"));
		    rs.getInt("IDX");
		    if (handle == null)
			handle = aHandle;
		    else if (!aHandle.equals(handle))
			logger.error("getByValue: Value for " + type
				+ " found in more than one handle!" + " " + handle
				+ " and " + aHandle);
		}
	    }
	} catch (SQLException e) {
	    logger.error("getByValue: SQLException: " + e);
	} finally {
	    if (rs != null)
		try {
		    rs.close();
		} catch (SQLException e) {
		}
	    rs = null;
	}
	return translateToNodeId(handle);
    }

    public String[] getObjectsByChecksum(String checksum) {
	if (!useSQL) {
	    logger.error("getObjectsByChecksum: reverse lookup not possible "
		    + "without SQL connection!");
	    return null;
	}
	if (!getStatus()) {
	    logger.error("getObjectsByChecksum: DB connection not active!");
	    return null;
	}
	// Only lower-case hex is accepted, so an upper-case checksum matches nothing stored and
	// returns null before any query.
	if ((checksum == null) || !checksum.matches("^[a-f0-9]*$")) {
	    logger
		    .warn("getObjectsByChecksum: Invalid checksum, "
			    + "must be lower case hex: " + checksum);
	    return null;
	}

	ResultSet rs = null;
	String handle = null;
	// A sorted set removes duplicates when several values of one handle carry the same checksum,
	// and the result comes back in id order.
	TreeSet items = new TreeSet();
	try {
	    synchronized (handleByContentSTM) {
		handleByContentSTM.clearParameters();
		handleByContentSTM.setBytes(1, Util
			.encodeString("CHECKSUM"));
		handleByContentSTM.setBytes(2, Util.encodeString(checksum));
		rs = handleByContentSTM.executeQuery();
		while (rs.next()) {
		    String item = translateToNodeId(Util.decodeString(rs.getBytes("HANDLE")));
		    items.add(item);
		}
	    }
	} catch (SQLException e) {
	    logger.error("getObjectsByChecksum: SQLException: " + e);
	} finally {
	    if (rs != null)
		try {
		    rs.close();
		} catch (SQLException e) {
		}
	    rs = null;
	}
	// Returns an empty array, not null, when nothing matches or the query fails.
	return (String[]) items.toArray(new String[0]);
    }

    public Timestamp getObjectTimestamp(String id)
	    throws UnknownNodeException {
	id = translateToHandle(id);
	// Timestamp.valueOf needs the JDBC escape form yyyy-mm-dd hh:mm:ss[.f], and a stored value in
	// any other form throws IllegalArgumentException.
	String timeString = fetchHandleData(id, "CRAWLTIME");
	if (timeString == null)
	    return null;
	else
	    return Timestamp.valueOf(timeString);
    }

    public Timestamp getObjectFileTime(String id)
	    throws UnknownNodeException {
	id = translateToHandle(id);
	String timeString = fetchHandleData(id, "FILETIME");
	if (timeString == null)
	    return null;
	else
	    return Timestamp.valueOf(timeString);
    }

    /**
     * Makes four separate lookups; any field the handle lacks is passed to AccessInfo as null.
     */
    public AccessInfo getObjectAccessInfo(String id)
	    throws UnknownNodeException {
	id = translateToHandle(id);
	String creator = fetchHandleData(id, "CREATOR");
	String owner = fetchHandleData(id, "OWNER");
	String read = fetchHandleData(id, "READRIGHTS");
	String write = fetchHandleData(id, "WRITERIGHTS");
	return new AccessInfo(creator, owner, read, write);
    }

    /**
     * 0 means no FILESIZE value and -1 means a value that is not a number, e.g. "12kB" gives -1.
     */
    public long getObjectSize(String id) throws UnknownNodeException {
	id = translateToHandle(id);
	String sizeString = fetchHandleData(id, "FILESIZE");
	if (sizeString == null)
	    return 0L;
	else {
	    try {
		return Long.parseLong(sizeString);
	    } catch (NumberFormatException nfe) {
		return -1;
	    }
	}
    }

    public String getObjectChecksum(String nodeID) throws UnknownNodeException {
	nodeID = translateToHandle(nodeID);
	return fetchHandleData(nodeID, "CHECKSUM");
    }

    public String getObjectPID(String nodeID) throws UnknownNodeException {
	nodeID = translateToHandle(nodeID);
	return fetchHandleData(nodeID, "PID");
    }

    /**
     * The local file path stored as LOCALPATH value, or null when none is stored.
     */
    public java.nio.file.Path getLocalObjectPath(String id) throws UnknownNodeException {
	String path = fetchHandleData(translateToHandle(id), "LOCALPATH");
	return path == null ? null : java.nio.file.Paths.get(path);
    }

    public boolean isAccessible(String id) throws UnknownNodeException {
	// Missing and unparsable sizes both count as not accessible, as does a real size of 0.
	return (getObjectSize(id) > 0);
    }

    public boolean isOnSite(String id) throws UnknownNodeException {
	id = translateToHandle(id);
	String onsite = fetchHandleData(id, "ONSITE");
	if (onsite == null)
	    return false;
	else
	    return onsite.trim().equalsIgnoreCase("true");
    }

    public boolean hasReadAccess(String id, String user)
	    throws UnknownNodeException {
	// getObjectAccessInfo translates again; this relies on translateToHandle keeping input that is
	// not a node id.
	id = translateToHandle(id);
	AccessInfo ai = getObjectAccessInfo(id);
	if (ai == null)
	    return false;
	else
	    return ai.hasReadAccess(user);
    }

    /**
     * Lists objects recorded after the timestamp, or all objects when it is null, as ids or, with
     * urlFormat, as their stored URLs; fileTime picks FILETIME over CRAWLTIME. Needs SQL, and a
     * time filter also needs the database type that can cast the stored bytes.
     */
    public String[] getNewArchiveObjectsSince(Timestamp timestamp,
	    boolean onsiteOnly, boolean urlFormat, boolean fileTime) {
	if (!useSQL) {
	    logger.error("getNewArchiveObjectsSince: "
		    + "limited to SQL connections");
	    return null;
	}
	if (!getStatus()) {
	    logger.error("getNewArchiveObjectsSince: DB connection not active!");
	    return null;
	}

	// ignore UNIX epoch
	if ((timestamp != null) && (timestamp.getTime() == 0))
	    timestamp = null;

	// only PostgreSQL (dbType 1) can compare the stored times
	if ((db.dbType != 1) && (timestamp != null)) {
	    logger
		    .error("getNewArchiveObjectsSince: bytea to varchar "
			    + "to timestamp only supported for PostgreSQL");
	    return null;
	}

	// Always-true starting condition, so each optional filter below can be appended with AND.
	String statement = "SELECT HANDLE FROM HANDLES AS HA1" + " WHERE 1=1";

	if (urlFormat) {
	    // found a new entry: get its handle and URL
	    statement += " AND PLACE.HANDLE = HA1.HANDLE";
	}

	if (timestamp != null) {
	    statement +=
		    " AND TYPE='"
			    + (fileTime ? "FILETIME"
				    : "CRAWLTIME")
			    + "' AND cast(encode(DATA,'escape') AS TIMESTAMP)" + " > '"
			    + timestamp.toString() + "'";
	    // cast needed: DB has type BYTEA, not TIME
	}

	if (onsiteOnly) {
	    statement += " AND EXISTS (SELECT HANDLE FROM"
		    + " HANDLES AS HA2 WHERE HA2.HANDLE = HA1.HANDLE AND"
		    + " HA2.TYPE='" + "ONSITE" + "'"
		    + " AND HA2.DATA='" + Boolean.toString(true) + "')";
	}

	if (urlFormat) {
	    // found a new entry: get its handle and URL for result
	    statement =
		    "SELECT HANDLE,DATA FROM HANDLES AS PLACE "
			    + "WHERE PLACE.TYPE = 'URL'" + " AND EXISTS ( "
			    + statement + " )";
	}

	logger.debug("getNewArchiveObjectsSince: " + statement);

	// These are the IDs/URLs of the new objects.
	TreeSet resultHandles = new TreeSet();
	Vector resultURLs = new Vector();

	ResultSet rs = null;
	Statement sql = null;
	try {
	    sql = db.getConnection().createStatement();
	    rs = sql.executeQuery(statement);

	    while (rs.next()) {
		String res =
			translateToNodeId(Util.decodeString(rs
				.getBytes("HANDLE")));
		// A handle could have several URL rows; only the first URL seen for each handle is kept,
		// checked before the handle is added to the set.
		if (urlFormat && !resultHandles.contains(res)) {
		    String url = Util.decodeString(rs.getBytes("DATA"));
		    resultURLs.add(url);
		}
		resultHandles.add(res);
	    }
	    if (urlFormat) {
		// URLs come back in query order, while ids come back sorted and without duplicates.
		return (String[]) resultURLs.toArray(new String[0]);
	    } else {
		return (String[]) resultHandles.toArray(new String[0]);
	    }

	} catch (SQLException e) {
	    logger.error("getNewArchiveObjectsSince: ", e);
	    return null;
	} finally {
	    if (sql != null) {
		try {
		    sql.close();
		} catch (SQLException sqle) {
		}
	    }
	    sql = null;
	    if (rs != null)
		try {
		    rs.close();
		} catch (SQLException e) {
		}
	    rs = null;
	}
    }

    public void close() {
        // The flag is cleared first so any later lookup through getStatus is refused.
        status = false; // Now the object is shutdown,
        // it cannot be used anymore.

	if (sqlhs != null) {
	    sqlhs.shutdown();
	}

	try {
	    // Closed before the JDBC connection it was prepared on.
	    if (handleByContentSTM!=null)
	      handleByContentSTM.close();
	} catch (SQLException sqle) {
	    logger.warn("close: SQL error in prepared statement close: ", sqle);
	}
	handleByContentSTM = null;

	if (db != null)
	    db.close();
	db = null;
    }
    
    public boolean getStatus() {
        // Writes the field, not just the result: once a backend is found missing the flag stays
        // false until initDomain or setArchiveRoots sets it again.
        if (useSQL == false && resolver == null) status = false; 
        
        if (useSQL == true && (sqlhs == null || db == null || !db.getStatus())) status = false;
        
        return status;
    }

    /**
     * Static, so it replaces the logger for every instance.
     */
    public static void setLogger(Logger l) {
	logger = l;
    }


    // return nodeId if no translation is needed
    protected String translateToHandle(String nodeId) {
	if (!translationMode)
	    return nodeId;
	if (!NodeIdUtils.isNodeId(nodeId))
	    return nodeId; // already converted, keep it
	return NodeIdUtils.nodeIdToHandle(nodeId, aac.getHandlePrefix());
    }

    // return handle if no translation is needed
    protected String translateToNodeId(String handle) {
	if (!translationMode)
	    return handle;
	if (NodeIdUtils.isNodeId(handle))
	    return handle; // already converted, keep it
	if (NodeIdUtils.handleToPrefix(handle).equals(aac.getHandlePrefix()))
	    return NodeIdUtils.handleToNodeId(handle, aac.getHandlePrefix());
	else
	    return handle; // can't convert, keep it
    }


    /**
     * Central forward lookup for one value type. An id without '/' is not a handle and is rejected
     * at once. With SQL, a handle missing from the database is retried over the network only when
     * its prefix is not ours and a resolver exists; a handle that exists but lacks the type
     * returns null without a network attempt.
     */
    protected String fetchHandleData(String id, String type)
	    throws UnknownNodeException {
	if (id.indexOf('/') == -1)
	    throw new UnknownNodeException("fetchHandleData: No handle: " + id);

        if (!getStatus())
        {
            logger.error("fetchHandleData: DB connection not active, cannot fetch data for handle=" 
                    + id + ", field=" + type); 
            return null;
        }
	if (useSQL) {
	    try {
		return fetchHandleDataSQL(id, type);
	    } catch (UnknownNodeException une) {
		// fall back to network?
		if (resolver == null)
		    throw new UnknownNodeException(
			    "fetchHandleData: no resolver, no SQL data" +
                            " for handle: " + id);
		// inconsistency? or handle for another prefix?
		String prefix = aac.getHandlePrefix();
		if (prefix.equals(NodeIdUtils.handleToPrefix(id)))
		    throw new UnknownNodeException(
			    "fetchHandleData: our prefix but no SQL data" +
                            " found: " + id);
	    }
	}
	try {
	    return fetchHandleDataServer(id, type);
	} catch (HandleException he) {
	    // A missing handle is reported as an unknown node; every other network error is logged and
	    // gives null.
	    if (he.getCode() == HandleException.HANDLE_DOES_NOT_EXIST)
		throw new UnknownNodeException(
			"fetchHandleData: Handle not found: " + id);
	    logger.error("fetchHandleData: HandleException: " + he);
	    return null;
	}
    }

    /**
     * Resolves only the requested type over the network and returns the first value's data,
     * stopping at the first null entry; further values are logged and ignored.
     */
    protected String fetchHandleDataServer(String id, String type)
	    throws HandleException {

	String types[] = new String[1];
	types[0] = type;

	if (resolver == null)
	    return null;

	HandleValue result[] = resolver.resolveHandle(id, types, null);

	if ((result == null) || (result.length < 1))
	    return null;

	String data = null;
	int i;
	for (i = 0; i < result.length; i++) {
	    if (result[i] == null)
		return data;
	    if (data == null)
		data = result[i].getDataAsString();
	    else
		logger.warn("fetchHandleDataServer: Ignored extra value: "
			+ result[i]);
	}
	return data;
    }

    /**
     * Returns the first stored value of the type. With no value, a second query for all of the
     * handle's values tells an existing handle (null result) from a missing one (exception).
     */
    protected String fetchHandleDataSQL(String id, String type)
	    throws UnknownNodeException {

	Vector val = fetchHandleSQL(id, type);
	if ((val == null) || (val.size() < 1)) {
	    // no value of this type: throws if the handle does not exist at all
	    fetchHandleSQL(id, null);
	    return null;
	}

	HandleValue result[] = (HandleValue[]) val.toArray(new HandleValue[0]);

	// j counts non-null entries so only the second and later are reported.
	int i, j = 0;
	for (i = 0; i < result.length; i++) {
	    if (result[i] != null) {
		j++;
		if (j > 1)
		    logger.warn("fetchHandleDataSQL: Ignored extra value " + j
			    + ": " + result[i].getDataAsString());
	    }
	}
	if (result[0] == null)
	    return null;
	return result[0].getDataAsString();
    }

    /**
     * Reads the raw values of a handle from SQL storage and decodes each into a HandleValue.
     * Returns null on a storage error or if any value fails to decode, and throws
     * UnknownNodeException only when all values were asked for and none exist.
     */
    protected Vector fetchHandleSQL(String id, String type)
	    throws UnknownNodeException {
	// a null type array requests all values of the handle
	byte types[][] = new byte[1][];
	if (type != null)
	    types[0] = Util.encodeString(type);
	else
	    types = null;

	byte result[][] = null;
	try {
	    result =
		    sqlhs.getRawHandleValues(Util.encodeString(id), null, types);
	} catch (HandleException he) {
	    logger.error("fetchHandleDataSQL: internal error: " + he);
	    return null;
	}

	if ((result == null) || (result.length < 1)) {
	    if (type == null)
		throw new UnknownNodeException(
			"fetchHandleSQL: no data for handle " + id);
	    return null;
	}

	Vector values = new Vector();
	int i;
	for (i = 0; i < result.length; i++) {
	    HandleValue value = new HandleValue();

	    try {
		Encoder.decodeHandleValue(result[i], 0, value);
		values.add(value);
	    } catch (HandleException he) {
		logger.error("fetchHandleDataSQL: internal decoding error: " +
                        he);
		return null;
	    }
	}

	return values;
    }

}
