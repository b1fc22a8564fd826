/*
 * Adds the write side to ArchiveObjectsDB: creating archive objects, deleting and moving them, and
 * updating their pid, crawl time, file size and time, access info, checksum and local path. Every
 * create and update method is keyed by a nodeId or URI and declares both UpdateInProgressException
 * and UnknownNodeException, so callers must handle both. The lifecycle methods close, getStatus
 * and shutdown declare no checked exceptions.
 */
package nl.zendatix.corpusstructure;

import java.net.URI;

public interface ArchiveObjectsDBWrite extends ArchiveObjectsDB {
	
    /**
     * Re-declared here so a writer is typed against the same capability check; nothing shown fixes
     * its value.
     */
    @Override
    public boolean canWrite();
    
    /**
     * The newArchiveObject overloads differ only in which of nodeId, pid, checksum and filePath
     * are passed; the last three forms take no nodeId at all.
     */
    public String newArchiveObject(String nodeId, URI omUri, String pid, java.sql.Timestamp crawlTime, 
	    boolean isPublic, long fileSize, java.sql.Timestamp fileTime, AccessInfo aInfo, String checksum) 
	    throws UpdateInProgressException, UnknownNodeException;

    /**
     * Same as the overload above plus a local filePath, of the same type that setObjectLocalPath
     * takes and getLocalObjectPath returns.
     */
    public String newArchiveObject(String nodeId, URI omUri, String pid, java.sql.Timestamp crawlTime, 
	    boolean isPublic, long fileSize, java.sql.Timestamp fileTime, AccessInfo aInfo, String checksum, java.nio.file.Path filePath) 
	    throws UpdateInProgressException, UnknownNodeException;
    
    /**
     * Takes an explicit nodeId but no pid.
     */
    public String newArchiveObject(String nodeId,URI omUri, java.sql.Timestamp crawlTime, 
	    boolean isPublic, long fileSize, java.sql.Timestamp fileTime, 
	    AccessInfo aInfo, String checksum) throws UpdateInProgressException, UnknownNodeException;
    
    public String newArchiveObject(URI omUri, String pid, java.sql.Timestamp crawlTime, boolean isPublic, long fileSize,
	    java.sql.Timestamp fileTime, AccessInfo aInfo) throws UpdateInProgressException, UnknownNodeException;

    public String newArchiveObject(URI omUri, String pid, java.sql.Timestamp crawlTime, boolean isPublic, long fileSize,
	    java.sql.Timestamp fileTime, AccessInfo aInfo, java.nio.file.Path filePath) throws UpdateInProgressException, UnknownNodeException;
    
    public String newArchiveObject(URI omUri, java.sql.Timestamp crawlTime, boolean isPublic, long fileSize,
	    java.sql.Timestamp fileTime, AccessInfo aInfo) throws UpdateInProgressException, UnknownNodeException;

    public boolean deleteArchiveObject(String nodeId) throws UpdateInProgressException, UnknownNodeException;
	
    public void setArchiveObjectFileInfo(String nodeId, long fileSize, java.sql.Timestamp fileTime) throws UpdateInProgressException, UnknownNodeException;

    public boolean setArchiveObjectPid(String nodeId, String pid) throws UpdateInProgressException, UnknownNodeException;
    
    public void setObjectCrawlTime(String nodeId, java.sql.Timestamp crawlTime) throws UpdateInProgressException, UnknownNodeException;
    
    /**
     * The object keeps its nodeId; only its URI changes to newOmUri.
     */
    public boolean moveArchiveObject(String nodeId, URI newOmUri) throws UpdateInProgressException, UnknownNodeException;
	
    public void setObjectAccessInfo(String nodeId, AccessInfo accessInfo) throws UpdateInProgressException, UnknownNodeException;

    public void setObjectChecksum(String nodeId, String checksum)
	    throws UnknownNodeException, UpdateInProgressException;
	
    public void setObjectLocalPath(String nodeId, java.nio.file.Path filePath)
	    throws UpdateInProgressException, UnknownNodeException;    
        
    /**
     * This close() declares no checked exception, so try-with-resources on a writer needs no catch
     * for Exception.
     */
    @Override
    public void close();
    
    @Override
    public boolean getStatus();
        
    /**
     * Declared apart from close(); nothing here sets an order between the two.
     */
    public void shutdown();

	
}
