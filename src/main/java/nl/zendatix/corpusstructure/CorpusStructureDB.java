/*
 * Declares the read side of a corpus tree. It covers looking up a node by id, with or without its
 * virtual paths, and walking to subnodes, parents and descendants. It also covers filtering
 * descendants and archive resources by node type, written-resource format and name, turning node
 * ids into canonical paths and name paths, and finding the enclosing session or annotation context
 * for a name. Several lookups report an unknown node either by UnknownNodeException or by
 * returning null, as their own comments state, so callers must handle both outcomes. The format
 * constants are MIME-type strings, and SEARCHABLE_WR_FORMATS groups six of them into an array.
 */
package nl.zendatix.corpusstructure;

import java.util.List;

/**
 * Fields declared in an interface are implicitly public, static and final, so these table names
 * and formats are constants shared by every implementation.
 */
public interface CorpusStructureDB {

	/**
	 * Table names kept as constants so every implementation refers to the same CORPUSSTRUCTURE and
	 * CORPUSNODES tables.
	 */
	public final static String CORPUSSTRUCTURE_TABLE = "CORPUSSTRUCTURE";
	public final static String CORPUSNODES_TABLE = "CORPUSNODES";
	
	/**
	 * Written-resource format strings in MIME-type form; the three text/x- values are subtypes
	 * outside the registered set, used for EAF, CHAT and Shoebox files.
	 */
	public final static String WR_FORMAT_TEXT_XML = "text/xml";
	public final static String WR_FORMAT_TEXT_HTML = "text/html";
	public final static String WR_FORMAT_TEXT_PLAIN = "text/plain";
	public final static String WR_FORMAT_EAF = "text/x-eaf+xml";
	public final static String WR_FORMAT_CHAT = "text/x-chat";
	public final static String WR_FORMAT_SHOEBOX = "text/x-shoebox-text";
	/**
	 * Holds six formats in this order: EAF, CHAT, Shoebox, XML, HTML, plain text. As a String
	 * array, it matches the formats parameter of getDescendants and getResourcesFromArchive.
	 */
	public final static String [] SEARCHABLE_WR_FORMATS = 
		{WR_FORMAT_EAF, WR_FORMAT_CHAT, WR_FORMAT_SHOEBOX, WR_FORMAT_TEXT_XML, WR_FORMAT_TEXT_HTML, WR_FORMAT_TEXT_PLAIN }; 

	/**
	 * ArchiveAccessContext is the type that carries the handle prefix, which this package reads
	 * through getHandlePrefix.
	 */
	public ArchiveAccessContext getArchiveRoots();
	
	/* retrieve info about this node
	 * @param nodeId
	 * @return the node data (header info)
	 * @throws UnknownNodeException 
	 * 
	 * When the node is unknown, the returned value is null.
	 */
	public Node getNode(String nodeId)
	    throws UnknownNodeException;

	/* retrieve info about this node, including all available paths
	 * @param nodeId
	 * @return the node data (header info + paths)
	 * @throws UnknownNodeException 
	 * 
	 * When the node is unknown, the returned value is null.
	 */
	public CorpusNode getCorpusNode(String nodeId)
		throws UnknownNodeException;

	/**
	 * @return nodeId for the root Node of the corpus structure
	 */
	public String getRootNodeId();

	/**	
	 * @param nodeId
	 * @return list of subnodes, or null when unknown node
	 */
	public String [] getSubnodes(String nodeId)
		throws UnknownNodeException;
	
	/**	
	 * @param nodeId
	 * @returns list of parent nodes, or null when unknown node
	 */
	public String [] getParentNodes(String nodeId)
		throws UnknownNodeException;

	/**	
	 * @param nodeId
	 * 
	 * @param nodeType is an integer defined in nl.zendatix.corpusstructure.Node
	 *   and is used select a particular subset of subnodes.
	 *   0 = all (all of the nodes)
	 *   1 = catalogue (only catalogue nodes)
	 *   2 = resource (only actual resources, but neither metadata/resource files)
	 *
	 * @param format is a string that is used to select a particular subset
	 *   of descendants that have that written resource subtype.
	 *
	 * @returns list of subnodes with a given node type and format, or null
	 */	
	public String [] getDescendants(String nodeId, int nodeType, String format)
		throws UnknownNodeException;

	/**	
	 * @param nodeId
	 * @param nodeType is an integer defined in nl.zendatix.corpusstructure.Node
	 * @param formats is a list of string that is used to limit the subset
	 *   of descendants that have that written resource subtype.
	 *
	 * @returns list of subnodes with a given node type and format, or null
	 * 
	 * Note: this may throw unknown node exception if the node does not exist in the database,
	 * but it may also return null without an exception, if the node exists but has no descendants.
	 */	
	public String [] getDescendants(String nodeId, int nodeType, String [] formats)
		throws UnknownNodeException;

	/**	
	 * @param nodeId
	 * @param nodeType is an integer defined in nl.zendatix.corpusstructure.Node
	 * @param formats is a list of string that is used to limit the subset
	 *   of descendants that have that written resource subtype.
	 *
	 * @returns list of descendants with a given node type and format, or null
	 * 
	 * Which descendants are returned is controlled with nodeType, format,
	 * name, and exact.  If name is null, then it is ignored.  Type and format are 
	 * conjectural, but name is always AND'ed when it is present.
	 * @param nodeId
	 * @param nodeType
	 * @param name
	 * @param exact if exact==true, only exact name matches are made.  Otherwise, substring matching is used.
	 * @return a String [] of nodeIds of nodes found
	 * 
	 * Note: this implementation uses LIKE for all metadata and name selections.  Use the % escapes.
	 * 
	 * Note: this may throw unknown node exception if the node does not exist in the database,
	 * but it may also return null without an exception, if the node exists but has no descendants
	 * that match.
	 */	
	public String [] getDescendants(String nodeId, int nodeType, String [] formats, String name, boolean exact)
		throws UnknownNodeException;

	/**	
	 * @param nodeId
	 * @param orderByName Should the list be sorted by names?
	 * @param format
	 * @param name
	 * @returns list of CorpusNodes with the listed formats and names
	 */	
	public CorpusNode [] getDescendantResources(String nodeId, boolean orderByName, String format, String name)
		throws UnknownNodeException;
	
	/**	
	 * @param nodeId
	 * @returns subnodes list of sessions, or null when unknown node
	 */
	public String [] getSessions(String nodeId)
		throws UnknownNodeException;

	/**	
	 * @param nodeId -- the container root
	 * @returns subnodes list of sessions, or null when unknown node
	 */
	public String [] getSessionsAndCatalogues(String nodeId);

	/**	
	 * @param nodeType is an integer defined in nl.zendatix.corpusstructure.Node
	 * @param formats is a list of string that is used to limit the subset
	 *   of descendants that have that written resource subtype.
	 * @param name is the optional desired name.  Can be null.
	 * @param exact -- substring versus exact name match.  Currently implemented in server only.
	 * @returns list of subnodes from the archive with a given node type, format, and name, or null
	 */	
	public String [] getResourcesFromArchive(int nodeType, String [] formats, String name, boolean exact, boolean onsite);
	
	/**
	 * Returns a list of node_id/sourceurl/filesize values for all nodes found in the
	 * access table (there might be more nodes in the corpusstructure itself).
	 * NOTE that the list items are Object[] and they will either contain 3 elements when there
	 * is a file size or just 2 elements when there is no file size noted.
	 * @return
	 */
	public List getResourcesAccessInfo() ;
	
	/**	
	 * @param nodeId
	 * @returns the canonicalPath or null if the node has no path
	 */	
	public String getCanonicalVPath(String nodeId)
		throws UnknownNodeException;

	/**	
	 * @param nodeId
	 * @returns the path of names or null if there is no path
	 */	
	public String getNamePath(String nodeId)
		throws UnknownNodeException;
	
	/**	
	 * @param nodeIds
	 * @returns the paths of names or null if there is no path
	 */	
	public String [] translateToNamePath(String [] nodeIds)
		throws UnknownNodeException;
	
	/**	
	 * @param nodeId
	 * @returns the canonicalpath of the parent or null if there is no such thing.
	 */	
	public String getCanonicalParent(String nodeId)
		throws UnknownNodeException;

	/**	
	 * Finds the node that contains this node that is a session,
	 * also checks for loops, and returns null if one is detected
	 * @param nodeId
	 * @return the uppermost session node
	 */
    public String resolveNameInSessionContext(String nodeId, String name, String format)
    	throws UnknownNodeException;

    /**
     * Finds the node that contains this node that is an annotation,
     * also checks for loops, and returns null if one is detected
     * @param nodeId
     * @return the uppermost annotation node
     */
    public String resolveNameInAnnotationContext(String nodeId, String name, String format)
    	throws UnknownNodeException;

	public String getAdminKey(String sessionId);
	
	public void close();

	/** @return true for writeable, and false for readonly */
	public boolean getStatus();
	
}
