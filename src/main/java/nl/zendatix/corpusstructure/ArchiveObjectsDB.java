package nl.zendatix.corpusstructure;

import java.net.URI;

import nl.zendatix.util.OurURL;

/**
 * Being AutoCloseable, it can be used in try-with-resources.
 */
public interface ArchiveObjectsDB extends AutoCloseable {
  
    public void setArchiveRoots(ArchiveAccessContext newAR);
	
    public ArchiveAccessContext getArchiveRoots();
    
    public boolean canWrite();
    
    /**
     * accessContext takes ArchiveAccessContext's context constants. fetchURL treats a null result
     * or UnknownNodeException as an unresolved URID.
     */
    public OurURL getObjectURL(String nodeId, int accessContext)
	    throws UnknownNodeException;
	
	// Convenience : Returns the MPIWeb (TABLE/HTTP access context) URL for the given pid.
	public OurURL getObjectURLForPid(String pid)
		throws UnknownNodeException;

    public URI getObjectURI(String nodeId)
	    throws UnknownNodeException;

    public String getObjectId(OurURL url, int accessContext);
    
	public String getObjectId(OurURL url);
	
	/**
	 * fetchURL relies on null meaning that no object carries this pid.
	 */
	public String getObjectForPID(String pid);
	
    public String getObjectId(URI uri);
    
    public String[] getObjectsByChecksum(String checksum);
    
    public java.sql.Timestamp getObjectTimestamp(String nodeId)
	    throws UnknownNodeException;
	
	// Convenience : returns the object's time as stored within the filesystem If it was stored.
	public java.sql.Timestamp getObjectFileTime(String nodeId)
		throws UnknownNodeException;
		
	// Returns a copy of the object's access info structure
	public AccessInfo getObjectAccessInfo(String nodeId)
		throws UnknownNodeException;
		
	// Returns the object's size
	public long getObjectSize(String nodeId)
		throws UnknownNodeException;
		
	// Returns the object's checksum
	public String getObjectChecksum(String nodeId)
		throws UnknownNodeException;
		
	// Returns the object's persistent identifier
	// may be null! This is by no means guaranteed.
	public String getObjectPID(String nodeId)
		throws UnknownNodeException;
		
	// Returns the object's accessible state
	public boolean isAccessible(String nodeId)
		throws UnknownNodeException;
	
	// Returns the object's onSite state
	public boolean isOnSite(String nodeId)
		throws UnknownNodeException;
	
	// Returns whether the given user has been granted read access on @param nodeId
	public boolean hasReadAccess(String nodeId, String username)
		throws UnknownNodeException;	
					
    public String[] getNewArchiveObjectsSince(java.sql.Timestamp since, boolean publicOnly, boolean onSiteOnly,boolean includeDeleted);
    
    public java.nio.file.Path getLocalObjectPath(String nodeId) throws UnknownNodeException;
    
    /**
     * This narrows close() to throw no checked exception, so try-with-resources callers need no
     * catch for it.
     */
    @Override
    public void close();
    
    public boolean getStatus();
	
}
