/*
 * Writes archive objects as handle records, either through a logged-in handle-server session when
 * built with a key file, or straight into the SQL handle store inherited from
 * ArchiveObjectsDBImplHS. Each write method first asks sqlTroubles whether writing is allowed,
 * then builds a Vector of HandleValues with a fixed index per field type and hands it to
 * writeHandle. writeHandle chooses between create and modify, and between the handle-server path
 * and the SQL path. Updates read the current values with fetchHandleSQL, strip the affected field
 * types with removeValues and write the whole set back. State shared across calls is the
 * auth/session pair, the admin value built by setArchiveRoots, a counter that drives periodic
 * PostgreSQL vacuuming and a static profiling timestamp.
 */
package nl.zendatix.corpusstructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.PrivateKey;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

import net.handle.hdllib.AbstractResponse;
import net.handle.hdllib.AdminRecord;
import net.handle.hdllib.ClientSessionTracker;
import net.handle.hdllib.Common;
import net.handle.hdllib.CreateHandleRequest;
import net.handle.hdllib.DeleteHandleRequest;
import net.handle.hdllib.Encoder;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.ModifyValueRequest;
import net.handle.hdllib.PublicKeyAuthenticationInfo;
import net.handle.hdllib.SessionSetupInfo;
import net.handle.hdllib.Util;

import org.apache.log4j.Logger;

public class ArchiveObjectsDBWriteImplHS
	extends ArchiveObjectsDBImplHS
	implements ArchiveObjectsDBWrite, ArchiveObjectsDB
{
	
	/**
	 * Public switch for the timing output of profile; in this class only the key-file constructor
	 * turns it on, and the other constructors leave it false.
	 */
	public boolean _profiling = false;
	/**
	 * Set only by the key-file constructor and cleared by shutdown. While _auth is non-null,
	 * sqlTroubles always reports writable, and writeHandle and deleteArchiveObject send
	 * handle-server requests instead of using sqlhs.
	 */
	private SessionSetupInfo _sessionSetupInfo = null;
	private PublicKeyAuthenticationInfo _auth = null;
	/**
	 * Counts vacuumPostgreSQL calls under a lock on this; every 16384th call forces a vacuum.
	 */
	private int handlesWritten = 0;

	/**
	 * Admin entry placed at index 100 of every newly created handle. It stays null until
	 * setArchiveRoots runs, and the nine-argument newArchiveObject refuses to create handles while
	 * it is null.
	 */
	private HandleValue adminValue = null;

	/**
	 * Rebuilds adminValue for the prefix of the new context, so handles created afterwards name
	 * that prefix's 0.NA handle, index 200, as admin, with the permissions given by the twelve
	 * flags; for example, prefix 12345 gives admin handle 0.NA/12345.
	 */
	@Override
	public void setArchiveRoots(ArchiveAccessContext userAAC) {
		super.setArchiveRoots(userAAC);
		String prefix = userAAC.getHandlePrefix();
		adminValue = new HandleValue(100, Common.STD_TYPE_HSADMIN,
				Encoder.encodeAdminRecord(
					new AdminRecord(Util.encodeString("0.NA/" + prefix), 200,
						false, false, false, false,
						true, true, true, true,
						false, false, false, false)
					)
				);
	}

	/**
	 * True when sqlTroubles finds nothing blocking; each call may also log why writing is refused.
	 */
	@Override
	public boolean canWrite() {
		return !sqlTroubles("canWrite");
	}

	/**
	 * Returns true when writing must be refused, checking in this order: a handle-server login
	 * always allows writing; no SQL handle store blocks it; with useSQL set, writing is allowed
	 * unless readOnlySetting is present and is not "no" (case ignored), so a null setting allows
	 * it; in every other case writing is blocked until a locally homed prefix is chosen. name only
	 * labels the log line.
	 */
	private boolean sqlTroubles(String name) {
		if ( _auth != null ) {
			return false; // if we're logged in, we can write
		}
		if ( sqlhs==null ) {
			logger.error(name + ": No SQL connection, write access not possible");
			return true;
		}
		if ( useSQL ) {
			if ( readOnlySetting != null && !readOnlySetting.equalsIgnoreCase("no") ) {
				logger.error(name + ": Write access not allowed in configuration file");
				return true;
			}
			return false;
		}

		// Called from the constructors, the blocked state is expected and logged at info level;
		// called from a write method, it is logged as an error.
		if ( "ArchiveObjectsDBWriteImplHS".equals(name) )
			logger.info(name + ": You have to set a locally homed prefix next to get write access.");
		else
			logger.error(name + ": Write access blocked until a locally homed prefix is selected");
		return true;
	}

	/**
	 * Static, so the timestamp is shared by all instances and profile measures from the last call
	 * made on any of them.
	 */
	private static long beforeTime = 0;

	/**
	 * Create a new handle service interface.
	 * @param authHandle the handle to authenticate into.
	 * @param authIndex the index to authenticate into.
	 * @param keyFile the file with the private key inside it.
	 * @param translate passed on to the superclass constructor
	 */

	public ArchiveObjectsDBWriteImplHS(String authHandle, int authIndex, File keyFile, boolean translate)
		throws IOException {
		super(translate);
		ArchiveObjectsDBImplHS.setLogger(Logger.getLogger(ArchiveObjectsDBWriteImplHS.class.getName()));
		// Profiling is forced on here so that the login time is printed by the profile call at the
		// end of this constructor.
		_profiling = true;
		logger.info("ArchiveObjectsDBWriteImplHS trying to log in...");
		// A null label only records the start time and prints nothing.
		profile(null);

		FileInputStream iStream = new FileInputStream(keyFile);
		// The buffer is sized from File.length(), and the loop reads one byte at a time until the
		// buffer is full.
		byte[] keydata = new byte[(int)keyFile.length()];
		for (int n = 0; n < keydata.length;n++) {
			keydata[n] = (byte)iStream.read();
		}
		iStream.close();

		PrivateKey privkey = null;
		byte[] passphrase = null;
		try {
			// Only an encrypted key asks for a passphrase interactively; for an unencrypted key,
			// passphrase stays null when it is handed to Util.decrypt.
			if (Util.requiresSecretKey(keydata)) {
				passphrase = Util.getPassphrase("Please enter privkey passphrase: ");
			}
			keydata = Util.decrypt(keydata, passphrase);
			privkey = Util.getPrivateKeyFromBytes(keydata, 0);
		} catch (Exception e) {
			// Any failure while loading the key is rethrown as IOException, the only checked
			// exception this constructor declares.
			throw new IOException("Exception in key read: " + e);
		}
		// Overwrites the passphrase bytes once the key is decoded, so the array no longer holds
		// them.
		if (passphrase != null) {
			for (int n = 0; n < passphrase.length; n++) {
				passphrase[n] = (byte)0xFF;
			}
		}
		// The authenticating handle name is sent as UTF-8 bytes. From this point on, sqlTroubles
		// treats the instance as writable.
		_auth = new PublicKeyAuthenticationInfo(authHandle.getBytes("UTF8"), authIndex, privkey);

		try {
			_sessionSetupInfo = new SessionSetupInfo(_auth);
		} catch (Exception e) {
			throw new IOException("SessionSetupInfo Exception: " + e);
		}
		// The session is set up neither authenticated nor encrypted, and is attached to a new
		// session tracker on resolver, which the requests sent through resolver then use.
		_sessionSetupInfo.authenticated = false;
		_sessionSetupInfo.encrypted = false;
		resolver.setSessionTracker(new ClientSessionTracker());
		resolver.getSessionTracker().setSessionSetupInfo(_sessionSetupInfo);

		profile("handle-system-login-session");
		logger.info("ArchiveObjectsDBWriteImplHS logged in as " + authIndex + ":" + authHandle);
	}

	public ArchiveObjectsDBWriteImplHS(String configFile, boolean translate) {
		super(configFile, translate);
		ArchiveObjectsDBImplHS.setLogger(Logger.getLogger(ArchiveObjectsDBWriteImplHS.class.getName()));
		// Without an SQL handle store, the object is closed at once and returns early; sqlTroubles
		// then reports true, so every write is refused.
		if ( sqlhs == null ) {
			logger.error("Must have SQL connection to write to the DB");
			super.close();
			return;
		}
		// Called only for its log message; the result is ignored here and is checked again by each
		// write method.
		sqlTroubles("ArchiveObjectsDBWriteImplHS");
		// With useSQL set, adminValue is built at once from the context the superclass loaded;
		// otherwise it stays null until setArchiveRoots is called.
		if ( useSQL )
			setArchiveRoots(aac);
	}

	/**
	 * Same steps as the constructor above, using the single-argument superclass constructor.
	 */
	public ArchiveObjectsDBWriteImplHS(String configFile) {
		super(configFile);
		ArchiveObjectsDBImplHS.setLogger(Logger.getLogger(ArchiveObjectsDBWriteImplHS.class.getName()));
		if ( sqlhs == null ) {
			logger.error("Must have SQL connection to write to the DB");
			super.close();
			return;
		}
		sqlTroubles("ArchiveObjectsDBWriteImplHS");
		if ( useSQL )
			setArchiveRoots(aac);
	}

	/**
	 * Same steps, with the superclass built from the JDBC URL, user, password and driver name.
	 */
	public ArchiveObjectsDBWriteImplHS(String jdbcurl, String username, String password, String drivername) {
		super(jdbcurl, username, password, drivername);
		ArchiveObjectsDBImplHS.setLogger(Logger.getLogger(ArchiveObjectsDBWriteImplHS.class.getName()));
		if ( sqlhs == null ) {
			logger.error("Must have SQL connection to write to the DB");
			super.close();
			return;
		}
		sqlTroubles("ArchiveObjectsDBWriteImplHS");
		if ( useSQL )
			setArchiveRoots(aac);
	}

	/**
	 * Shutdown the database.  This should be called just before the program stops, since it allows
	 * the database system to do intelligent fast-shutdown stuff.
	 *
	 * After shutdown() is called, the database should not be used in any way (including doing other close()
	 * operations).  If you want to use the database, then create a new handle, and continue.
	 */

	public void shutdown() {

		// Auth and session are dropped first, even when the database is already closed, so later
		// writes fall back to the SQL checks in sqlTroubles.
		if ( _auth != null || _sessionSetupInfo != null) {
			_auth = null;
			_sessionSetupInfo = null;
			logger.info("ArchiveObjectsDBWriteImplHS HS auth / session dropped");
		}

		if (db == null) {
			logger.info("ArchiveObjectsDBWriteImplHS already closed");
			return;
		}

		// Only dbType 2 receives SHUTDOWN COMPACT. An SQLException whose text contains "is
		// shutdown" is taken as an earlier shutdown and logged at info level.
		if ( db.dbType == 2 ) {
			Statement statement = null;
			try {
				statement = db.getConnection().createStatement();
				statement.execute("SHUTDOWN COMPACT");
			} catch (SQLException sqle) {
				if (sqle.toString().indexOf("is shutdown") != -1) {
					logger.info("database already shutdown");
				} else {
					logger.error("shutdown: SQLException: ", sqle);
				}
			}
			finally {
				if(statement != null) {
					try {
						statement.close();
					} catch (SQLException sqle) { }
				}
				statement = null;
			}
		}
		// A forced call: it advances the vacuum counter and runs VACUUM ANALYZE when dbType is 1.
		vacuumPostgreSQL(true);
	}

	/*
	* @param nodeId        -- the id of the node to create.  Must be unique within the system. 
	* @param sourceUri     -- a URI representing the location of the bits of data, cannot be null.
	* @param crawltime     -- The timestamp that this data record was obtained via the WR crawl system, cannot be null.
	* @param onsite        -- The value of the boolean valued IP filter, true for onsite access.  
	* @param filesize      -- the size of the object referred to by this nodeid, if available
	* @param filetime      -- the last time that the file referred to by this node changed, if available
	* @param accessInfo    -- contains information about where to get WebDAV access info, if available
	*
	* @return the newly assigned nodeId
	* @throws UpdateInProgressException 
	*/
	public String newArchiveObject(String name, URI uri, Timestamp crawltime,
			boolean onsite, long size, Timestamp filetime, AccessInfo ainfo, String checksum)
		throws UpdateInProgressException {
		// Delegates with pid null, so no PID value is written.
		return newArchiveObject( name, uri, null, crawltime, onsite, size, filetime, ainfo, checksum);
	}
	
	/*
	* @param nodeId        -- the id of the node to create.  Must be unique within the system. 
	* @param sourceUri     -- a URI representing the location of the bits of data, cannot be null.
	* @param crawltime     -- The timestamp that this data record was obtained via the WR crawl system, cannot be null.
	* @param onsite        -- The value of the boolean valued IP filter, true for onsite access.  
	* @param filesize      -- the size of the object referred to by this nodeid, if available
	* @param filetime      -- the last time that the file referred to by this node changed, if available
	* @param accessInfo    -- contains information about where to get WebDAV access info, if available
	*
	* @return the newly assigned nodeId
	* @throws UpdateInProgressException 
	*/
	public String newArchiveObject(String node, URI uri, String pid, Timestamp crawltime,
			boolean onsite, long size, Timestamp filetime, AccessInfo ainfo, String checksum)
		throws UpdateInProgressException {

		// Refuses to create anything until setArchiveRoots has built adminValue, which every new
		// handle carries at index 100. The message shows "(none set yet)" when adminValue is null.
		if ( sqlTroubles("newArchiveObject") || adminValue == null )
			throw new UpdateInProgressException("newArchiveObject: invalid prefix active: " +
				(adminValue==null ? "(none set yet)" : aac.getHandlePrefix()));

		String urlstr = uri.toString();
		Vector values = new Vector();
		String name = translateToHandle(node);
		// The PID goes through NodeIdUtils.formatPIDForStorage with the current prefix; a null
		// result means no PID value is added below.
		String formattedPid = NodeIdUtils.formatPIDForStorage(pid,getArchiveRoots().getHandlePrefix());
			
		// The translated handle must carry the active prefix, so handles are created only under
		// the prefix this instance administers; a null translation is rejected the same way.
		if ( name == null || !NodeIdUtils.handleToPrefix(name).equals(aac.getHandlePrefix())) {
			logger.error("newArchiveObject: Tried to create invalid handle named '" + name + "'");
			throw new UpdateInProgressException("newArchiveObject: invalid handle name " + name);
		}

		if ( urlstr.indexOf("///") != -1 )
			urlstr = urlstr.replaceFirst("///", "/");
		
		values.add(adminValue);
		profile(null);
		
		// Each field has a fixed index: 1 URL, 2 CRAWLTIME, 3 FILESIZE, 4 ONSITE, 5 CHECKSUM, 6
		// FILETIME, 7 PID, and 10 to 13 for access info. The update methods reuse the same
		// indexes.
		values.add(new HandleValue(1, Common.STD_TYPE_URL, Util.encodeString(urlstr)));
		// crawltime is dereferenced unconditionally, so it must not be null.
		values.add(new HandleValue(2, Util.encodeString("CRAWLTIME"), Util.encodeString(crawltime.toString())));
		// A size of zero or less leaves FILESIZE out.
		if (size > 0)
			values.add(new HandleValue(3, Util.encodeString("FILESIZE"), Util.encodeString(Long.toString(size))));
		values.add(new HandleValue(4, Util.encodeString("ONSITE"), Util.encodeString(Boolean.toString(onsite))));
		if ( checksum != null )
			values.add(new HandleValue(5, Util.encodeString("CHECKSUM"), Util.encodeString(checksum)));
		if (filetime != null)
			values.add(new HandleValue(6, Util.encodeString("FILETIME"), Util.encodeString(filetime.toString())));
		if (formattedPid != null)
			values.add(new HandleValue(7, Util.encodeString("PID"), Util.encodeString(formattedPid)));
		if (ainfo != null) {
			if (ainfo.getCreator() != null)
				values.add(new HandleValue(10, Util.encodeString("CREATOR"), Util.encodeString(ainfo.getCreator())));
			if (ainfo.getOwner() != null)
				values.add(new HandleValue(11, Util.encodeString("OWNER"), Util.encodeString(ainfo.getOwner())));
			if (ainfo.getReadRights() != null)
				values.add(new HandleValue(12, Util.encodeString("READRIGHTS"), Util.encodeString(ainfo.getReadRights())));
			if (ainfo.getWriteRights() != null)
				values.add(new HandleValue(13, Util.encodeString("WRITERIGHTS"), Util.encodeString(ainfo.getWriteRights())));
		}
		// rewrite false makes writeHandle create the handle; if the handle already exists, the
		// failure comes back as UpdateInProgressException.
		writeHandle(name, values, false);
		// Returns the node argument as given, not the translated handle name.
		return node;
	}

	/**
	 * As above, and stores filePath, when given, as the object's LOCALPATH value.
	 */
	public String newArchiveObject(String node, URI uri, String pid, Timestamp crawltime,
			boolean onsite, long size, Timestamp filetime, AccessInfo ainfo, String checksum, java.nio.file.Path filePath)
		throws UpdateInProgressException {
		String id = newArchiveObject(node, uri, pid, crawltime, onsite, size, filetime, ainfo, checksum);
		if (filePath != null)
			setObjectLocalPath(id, filePath);
		return id;
	}

	public String newArchiveObject(URI uri, String pid, Timestamp crawltime,
			boolean onsite, long size, Timestamp filetime, AccessInfo ainfo, java.nio.file.Path filePath)
		throws UpdateInProgressException {
		String id = newArchiveObject(uri, pid, crawltime, onsite, size, filetime, ainfo);
		if (id != null && filePath != null)
			setObjectLocalPath(id, filePath);
		return id;
	}

	/**
	 * Sets the LOCALPATH value (index 8) of an existing node; a null path removes it.
	 */
	public void setObjectLocalPath(String nodeId, java.nio.file.Path filePath)
		throws UpdateInProgressException, UnknownNodeException {

		if ( sqlTroubles("setObjectLocalPath") )
			throw new UpdateInProgressException("setObjectLocalPath: invalid prefix active: " +
				aac.getHandlePrefix());

		String id = translateToHandle(nodeId);
		Vector values = fetchHandleSQL(id, null);
		values = removeValues(values, "LOCALPATH");
		if ( filePath != null )
			values.add(new HandleValue(8, Util.encodeString("LOCALPATH"), Util.encodeString(filePath.toString())));
		writeHandle(id, values, true);
	}

	/**
	 * This variant implicitly allocates a new, random node, then inserts it.
	 * @param uri       the source of the data
	 * @param crawlTime the time at which the crawl of this data was made.
	 * @param onSite    the boolean IP filter representing on/off site.
	 * @param size      the file size, if available, or 0.
	 * @param fileTime  the last modification time of the file, if available
	 * @param ainfo     the access control information, if available.
	 * @return the newly assigned nodeId
	 * @throws UpdateInProgressException 
	 */
	public String newArchiveObject(URI uri, Timestamp crawltime,
			boolean onsite, long size, Timestamp filetime, AccessInfo ainfo)
		throws UpdateInProgressException {
		// Delegates with pid null.
		return newArchiveObject( uri,  null,  crawltime, onsite,  size,  filetime,  ainfo);
	}
	/**
	 * This variant implicitly allocates a new, random node, then inserts it.
	 * @param uri       the source of the data
	 * @param crawlTime the time at which the crawl of this data was made.
	 * @param onSite    the boolean IP filter representing on/off site.
	 * @param size      the file size, if available, or 0.
	 * @param fileTime  the last modification time of the file, if available
	 * @param ainfo     the access control information, if available.
	 * @return the newly assigned nodeId
	 * @throws UpdateInProgressException 
	 */
	public String newArchiveObject(URI uri, String pid, Timestamp crawltime,
			boolean onsite, long size, Timestamp filetime, AccessInfo ainfo)
		throws UpdateInProgressException {

		if ( sqlTroubles("newArchiveObject") )
			throw new UpdateInProgressException("newArchiveObject: invalid prefix active: " +
				aac.getHandlePrefix());

		// A URI already registered under a handle is not registered a second time: the method logs
		// it and returns null instead of throwing.
		String handle = getObjectId(uri);

		String checksum = null;
		if ( handle != null ) {
			logger.error("newArchiveObject: This URI already belongs to handle: " + handle);
			return null;
		}

		// generate a pseudorandom node name.  This name should be unique, and seem random to outsiders.
		int node = (Long.hashCode(System.currentTimeMillis()) ^ uri.hashCode()) & 0x3FFFFFFF | 0x40000000;
		String nodeId = NodeIdUtils.nodeToHandle(node, aac.getHandlePrefix());
		
		logger.warn("newArchiveObject: Allocated pseudorandom handle " + nodeId + " (node=" + node + ") for URI: " + uri);
		// This path cannot supply a checksum, so checksum is always null here.
		return newArchiveObject( nodeId,  uri,  pid,  crawltime,
				onsite,  size,  filetime,  ainfo,  checksum);
	}

	/**
	 * @param nodeId   -- the id of the node to delete
	 * @return true if the node has been deleted, false if it does not exist or deletion failed.
	 */
	public boolean deleteArchiveObject(String nodeId) {
		// Unlike the create and update methods, a refused write here just returns false.
		if ( sqlTroubles("deleteArchiveObject") )
			return false;

		String id = translateToHandle(nodeId);
		byte [] idEnc = Util.encodeString(id);

		// A delete counts toward the periodic vacuum just as a write does.
		vacuumPostgreSQL(false);
		try {
			if ( _auth != null ) {
				DeleteHandleRequest dhReq = new DeleteHandleRequest(idEnc, _auth);
				AbstractResponse response = resolver.processRequest(dhReq);
				// Any response code other than RC_SUCCESS counts as failure. Without a login, the result of
				// the SQL store's deleteHandle is returned directly.
				if (response.responseCode != AbstractResponse.RC_SUCCESS) {
					logger.error("deleteArchiveObject: Failed for: " + id + " Response: " + response);
					return false;
				}
				return true;
			} else {
				return sqlhs.deleteHandle(idEnc);
			}
		} catch (HandleException he) {
			// A missing handle is logged at warn level and any other code as an error;
			// both return false.
			if (he.getCode() == HandleException.HANDLE_DOES_NOT_EXIST) {
				logger.warn("deleteArchiveObject: handle " + id + " does not exist");
			} else {
				logger.error("deleteArchiveObject: " + id + " exception " + he);
			}
			return false;
		}
	}

	/**
	 * @param nodeId     - the id of the node to modify
	 * @param filesize   - the size of the file associated with this node
	 * @param filetime   - the last-modified time of the file associated with this node.
	 * @throws UpdateInProgressException 
	 */
	public void setArchiveObjectFileInfo(String nodeId, long filesize, Timestamp filetime)
		throws UpdateInProgressException {

		if ( sqlTroubles("setArchiveObjectFileInfo") )
			throw new UpdateInProgressException("setArchiveObjectFileInfo: invalid prefix active: " +
				aac.getHandlePrefix());

		String id = translateToHandle(nodeId);
		// Reads the handle's current values so the rewrite below keeps every other field, and only
		// FILESIZE and FILETIME are replaced.
		Vector values = fetchHandleSQL(id, null);

		values = removeValues(values, "FILESIZE");
		values = removeValues(values, "FILETIME");

		// As at creation, a size of zero or less, or a null time, drops that field instead of
		// replacing it.
		if (filesize > 0)
			values.add(new HandleValue(3, Util.encodeString("FILESIZE"), Util.encodeString(Long.toString(filesize))));
		if (filetime != null)
			values.add(new HandleValue(6, Util.encodeString("FILETIME"), Util.encodeString(filetime.toString())));
		
		writeHandle(id, values, true);
	}

	// return true if changes were made

	public boolean setArchiveObjectPid(String nodeId, String pid) throws UpdateInProgressException {

		if ( sqlTroubles("setArchiveObjectPid") )
			throw new UpdateInProgressException("setArchiveObjectPid: invalid prefix active: " + aac.getHandlePrefix());

		// An existing PID must not be replaced by a different one
		String existingPid = getObjectPID(nodeId);
		if (existingPid != null && !NodeIdUtils.arePIDsEqual(pid, existingPid)) {
			logger.warn("PIDs are not supposed to change, change ignored: [existingPid = " + existingPid + ", pid = " + pid + "].");
			return false;
		}
			
		// Reached when there is no existing PID or the new one equals it. The PID value is then
		// rewritten, so true means a write happened; a null pid removes the PID value.
		String id = translateToHandle(nodeId);
		Vector values = fetchHandleSQL(id, null);

		values = removeValues(values, "PID");
		if ( pid != null )
			values.add(new HandleValue(7, Util.encodeString("PID"), Util.encodeString(pid)));
		writeHandle(id, values, true);
		return true;
	}

	/* Sets the crawl time of an existing node.
	*
	* @throws UnknownNodeException is thrown when the nodeId is not known in the database
	*/

	public void setObjectCrawlTime(String nodeId, Timestamp time)
		throws UpdateInProgressException, UnknownNodeException {

		if ( sqlTroubles("setObjectCrawlTime") )
			throw new UpdateInProgressException("setObjectCrawlTime: invalid prefix active: " +
				aac.getHandlePrefix());

		String id = translateToHandle(nodeId);
		Vector values = fetchHandleSQL(id, null);

		// CRAWLTIME is always replaced, and time is dereferenced, so it must not be null.
		values = removeValues(values, "CRAWLTIME");
		values.add(new HandleValue(2, Util.encodeString("CRAWLTIME"), Util.encodeString(time.toString())));
		writeHandle(id, values, true);
		return;
	}

	/**
	 * @param nodeId  -- the id of the node to modify
	 * @param newUri  -- the URI that points to the object.
	 * @return  true if the move worked, which it will if the nodeId is known, and false if not.
	 * @throws UpdateInProgressException 
	 */
	public boolean moveArchiveObject(String nodeId, URI newUri)
		throws UpdateInProgressException {

		// A refused write returns false here, and a failed writeHandle is turned into false below.
		if ( sqlTroubles("moveArchiveObject") )
			return false;

		String urlstr = newUri.toString();
		String id = translateToHandle(nodeId);
		Vector values = fetchHandleSQL(id, null);

		// Collapses the first "///" in the same way as at creation.
		if ( urlstr.indexOf("///") != -1 )
			urlstr = urlstr.replaceFirst("///", "/");
		// Types are compared as text, so the bytes of STD_TYPE_URL become a String to match
		// getTypeAsString.
		values = removeValues(values, new String(Common.STD_TYPE_URL));	
		values.add(new HandleValue(1, Common.STD_TYPE_URL, Util.encodeString(urlstr)));
		try {
			writeHandle(id, values, true);
		} catch (Exception e) {
			// writeHandle has already printed an error
			return false;
		}
		return true;
	}

	/**
	 * Access control updates are nasty, because you lose original data when you set them, as they
	 * are encrypted in the original.  The only time you have the chance to set them is thus when you
	 * create a record.  So, AccessInfo structures are atomic: either you found the one in the database,
	 * or you're writing the one for the database.
	 * 
	 * @throws UpdateInProgressException 
	 */
	public void setObjectAccessInfo(String nodeId, AccessInfo ai)
		throws UpdateInProgressException, UnknownNodeException {

		if ( sqlTroubles("setObjectAccessInfo") )
			throw new UpdateInProgressException("setObjectAccessInfo: invalid prefix active: " +
				aac.getHandlePrefix());

		String id = translateToHandle(nodeId);
		Vector values = fetchHandleSQL(id, null);

		// All four access fields are removed first, so a null AccessInfo, or a null part of one,
		// clears that field from the handle.
		values = removeValues(values, "CREATOR");
		values = removeValues(values, "OWNER");
		values = removeValues(values, "READRIGHTS");
		values = removeValues(values, "WRITERIGHTS");
		if (ai != null) {
			if (ai.getCreator() != null)
				values.add(new HandleValue(10, Util.encodeString("CREATOR"), Util.encodeString(ai.getCreator())));
			if (ai.getOwner() != null)
				values.add(new HandleValue(11, Util.encodeString("OWNER"), Util.encodeString(ai.getOwner())));
			if (ai.getReadRights() != null)
				values.add(new HandleValue(12, Util.encodeString("READRIGHTS"), Util.encodeString(ai.getReadRights())));
			if (ai.getWriteRights() != null)
				values.add(new HandleValue(13, Util.encodeString("WRITERIGHTS"), Util.encodeString(ai.getWriteRights())));
		}
		writeHandle(id, values, true);
		return;
	}

	/**
	 * Checksum updates are safe to call any time
	 * @throws UpdateInProgressException 
	 */
	public void setObjectChecksum(String nodeId, String checksum)
		throws UpdateInProgressException, UnknownNodeException {

		if ( sqlTroubles("setObjectChecksum") )
			throw new UpdateInProgressException("setObjectChecksum: invalid prefix active: " +
				aac.getHandlePrefix());

		String id = translateToHandle(nodeId);
		Vector values = fetchHandleSQL(id, null);

		// A null checksum removes the CHECKSUM value.
		values = removeValues(values, "CHECKSUM");
		if ( checksum != null )
			values.add(new HandleValue(5, Util.encodeString("CHECKSUM"), Util.encodeString(checksum)));
		writeHandle(id, values, true);
		return;
	}

	/**
	 * Does nothing unless _profiling is set. With a label, it prints the milliseconds since the
	 * previous call and then resets the start time; a null label only resets it.
	 */
	private void profile(String label) {
		if ( !_profiling )
			return;

		long when = System.currentTimeMillis();
		if ( label != null)
			System.out.println("" + (when-beforeTime) + " msec for " + label);
		beforeTime = when;
	}

	/**
	 * The counter rises on every call, forced or not. When its low 14 bits are all zero (calls
	 * 16384, 32768 and so on) the vacuum is forced. VACUUM ANALYZE runs only for dbType 1, and its
	 * failures are logged as warnings without reaching the caller.
	 */
	private void vacuumPostgreSQL(boolean force) {
		if ( db == null )
			return;

		synchronized (this) {
			// => run the full vacuum once every 16k calls.
			handlesWritten++;
			if ( (handlesWritten & 0x3fff) == 0 )
				force = true;
		}
		
		if ( !force )
			return;
	
		// vacuum the HANDLES table (PostgreSQL only)
		if ( db.dbType == 1 ) {
			Statement statement = null;
			try {
				statement = db.getConnection().createStatement();
				statement.execute("VACUUM ANALYZE HANDLES");
			} catch (SQLException sqle) {
				logger.warn("vacuumPostgreSQL: SQLException: ", sqle);
			}
			finally {
				if(statement != null) {
					try {
						statement.close();
					} catch(SQLException sqle) {
					}
				}
				statement = null;
			}
		}
	}

	/**
	 * Removes, in place, every value whose type text equals field, and returns the same Vector.
	 * Matches are collected first and removed afterwards, so the Vector is not changed while it is
	 * being iterated. More than one match is logged together with each removed value; zero or one
	 * match is removed silently.
	 */
	private Vector removeValues(Vector values, String field) {

		Iterator iter = values.iterator();
		Vector toBeRemoved = new Vector();
		HandleValue hv;

		while (iter.hasNext()) {
			hv = (HandleValue)iter.next();
			if (hv.getTypeAsString().equals(field))
				toBeRemoved.add(hv);
		}
		if (toBeRemoved.size() > 1) {
			logger.warn("Removed " + toBeRemoved.size() + " values of type " + field + ":");
			iter = toBeRemoved.iterator();
			while (iter.hasNext()) {
				hv = (HandleValue)iter.next();
				logger.warn("Removed: " + field + " -> " + hv.getDataAsString());
			}
		}
		values.removeAll(toBeRemoved);
		return values;
	}

	/**
	 * rewrite updates an existing handle; otherwise a new one is created. With a login, the values
	 * go to the handle server as a ModifyValueRequest or CreateHandleRequest; without one, they go
	 * to sqlhs. A response code other than RC_SUCCESS, a HandleException or any other exception is stored
	 * in troubles and rethrown after the finally block as UpdateInProgressException, so callers
	 * see a single exception type. The profile calls time the whole write as create-handle.
	 */
	private void writeHandle(String name, Vector values, boolean rewrite)
		throws UpdateInProgressException {

		Object troubles = null;
		vacuumPostgreSQL(false);
		profile(null);

		byte [] nameEnc = Util.encodeString(name);
		try {
			HandleValue [] theValues = (HandleValue[]) values.toArray( new HandleValue[0]);
			if ( _auth != null ) {
				if (rewrite) {
					ModifyValueRequest mvReq = new ModifyValueRequest(nameEnc, theValues, _auth);
					AbstractResponse response = resolver.processRequest(mvReq);
					if (response.responseCode != AbstractResponse.RC_SUCCESS) {
						troubles = response.toString();
					}
				} else {
					CreateHandleRequest chReq = new CreateHandleRequest(nameEnc, theValues, _auth);
					AbstractResponse response = resolver.processRequest(chReq);
					if (response.responseCode != AbstractResponse.RC_SUCCESS) {
						troubles = response.toString();
					}
				}
			} else {
				if (rewrite) {
					sqlhs.updateValue(nameEnc, theValues);
				} else {
					sqlhs.createHandle(nameEnc, theValues);
				}
			}
		} catch (HandleException he) {
			if (he.getCode() == HandleException.HANDLE_ALREADY_EXISTS) {
				logger.error("writeHandle: handle " + name + " already exists.");
				troubles = "handle already exists: " + name;
			} else {
				logger.error("writeHandle: Could not create/update handle " + name + " reason: " + he);
				troubles = he;
			}
		} catch (Exception e) {
			logger.error("writeHandle: exception: " + e);
			troubles = e;
		}
		finally {
			profile("create-handle");
		}
		if ( troubles != null)
			throw new UpdateInProgressException("writeHandle: " + troubles);
	}

}
