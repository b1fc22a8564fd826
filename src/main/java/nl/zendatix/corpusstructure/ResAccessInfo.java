/*
 * Holds the read and write rights for one resource node, together with its node id and object URL;
 * the first two superclass values are passed as null. The file and directory accessors derive a
 * local File from the URL's file part, so both return null when no URL is set.
 */
package nl.zendatix.corpusstructure;

import java.io.File;

import nl.zendatix.util.OurURL;

/**
 * Access information for a resource, extending AccessInfo
 * see also {@link AccessInfo} 
 *
 */
public class ResAccessInfo extends AccessInfo{
	/** Node id */
	private String mNodeID;
	
	/** ObjUrl */
	private OurURL mObjUrl;

	
	/**
	 * Constructs a ResAccessInfo object
	 * 
	 * @param nodeid Node id
	 * @param url ObjURL
	 * @param readRights the readers of the resource
	 * @param writeRights the writers of the resource
	 */
	protected ResAccessInfo(String nodeid, OurURL url, String readRights, String writeRights) {
		super(null, null, readRights, writeRights);
		setNodeID(nodeid);
		setObjUrl(url);
	}
	
	
	// ---------------------------- Provide get-* methods ----------------------------
	/** get NodeId */
	public String getNodeID() {
		return mNodeID;
	}
	private void setNodeID(String nodeID) {
		this.mNodeID = nodeID;
	}

	/** get ObjUrl */
	public OurURL getObjUrl() {
		return mObjUrl;
	}
	private void setObjUrl(OurURL objURL) {
		this.mObjUrl = objURL;
	}
    /**
     * Parent of getFile(), or null when there is no file; for example, a file part of /a/b/c.wav
     * gives /a/b.
     */
    public File getDirectory() {
    	File file=getFile();
	    return file!=null?file.getParentFile():null;     	
    }
    public File getFile() {
	    // A missing URL, or a URL without a file part, leaves the result null.
	    String url = getObjUrl() != null?getObjUrl().getFile():null;
	    if (url==null) return null;
	    return new File(url);
    }

	@Override
	public String toString() {
		// Shows only the node id and the rights, not the URL.
		StringBuffer result = new StringBuffer("resAccessInfo for ");
		result.append(getNodeID());
		result.append(" +Readers: ").append(getReadRights());
		result.append(" +Writers: ").append(getWriteRights());
		return result.toString();
	}

}
