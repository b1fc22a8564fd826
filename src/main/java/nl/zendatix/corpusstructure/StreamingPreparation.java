/*
 * Finds a streamable media file for a corpus node and asks a helper service, over a plain socket,
 * to create or delete a streaming entry for it. getStreamingLink and getStreamingLinkString follow
 * the same path: getStreamableForMedia picks a file path, a "create" request is sent, and any
 * reply other than "0" or an empty one (no helper reached) is returned either as an rtsp URL on
 * the streaming host or as a bare string. The host and port are static, so the five-argument
 * constructor changes them for every instance and for the static delete methods. A single
 * database object serves as both the corpus-structure view and the archive-object view.
 */
package nl.zendatix.corpusstructure;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import nl.zendatix.util.OurURL;

import org.apache.log4j.Logger;

/**

 * This class prepares media files for streaming by the streaming server.
 * It asks the streaming helper application which filename to use for streaming.
 * The file extension for the streamable version of video files is fileExtensionStreamingVideo (default: mp4)
 * and for audio files: fileExtensionStreamingAudio (default: m4a)
 * If a node contains a streamable version, the URL of this resource is returned.
 * If a node is streamable itself, then the resource link (from this node) is returned.
 * If no streamable media resource is linked to the node, then null is returned.
 */

public class StreamingPreparation {
    private static String streamingServer     = "streaming.example";
    private static int    streamingHelperPort = 7777;
    private static String fileExtensionStreamingVideo    = "mp4";
    private static String fileExtensionStreamingAudio    = "m4a";
    /**
     * csdb and aodb both refer to the same CorpusStructureDBImpl, set in the first constructor.
     */
    private        CorpusStructureDB csdb = null;
    private        ArchiveObjectsDB aodb = null;
    private static Logger logger = Logger.getLogger(StreamingPreparation.class.getName());


    public StreamingPreparation(String cs_dbname, String cs_username, String cs_password) {
	CorpusStructureDBImpl csi =  new CorpusStructureDBImpl
		 		(cs_dbname, false, cs_username, cs_password);
	csdb = csi;
	aodb = csi;
    }


    public StreamingPreparation(String cs_dbname, String cs_username, String cs_password, String streamingServer, int streamingHelperPort) {
	this (cs_dbname, cs_username, cs_password);
	// Assigns the static fields, so the new host and port also apply to instances created earlier.
	StreamingPreparation.streamingServer     = streamingServer;
	StreamingPreparation.streamingHelperPort = streamingHelperPort;
    }


    public void close() {
	if (csdb != null)
	    csdb.close();
	if (aodb != null)
	    aodb.close();
    }


    /**
     * For an imdi node, return a link to a stream capable version, either (via dependency) to actual
     * linked file or if an resource of mimetype video or audio is linked by the imdi metadata,
     * to the 'real' resource.
     * @param nodeId MPI-style node id
     * @return rtsp URL of the streamable version, or null
     */
    public URL getStreamingLink (String nodeId) {

	if ((nodeId == null) || (nodeId.equals("")))
	    return null;

	String pathToStreamable = getStreamableForMedia (nodeId);
	if (pathToStreamable == null) {
	    logger.warn("getStreamingLink: pathToStreamable is null");								
	    return null;
	}
	logger.debug("getStreamingLink: Sending 'create " + pathToStreamable + "'");								
	String response = queryStreamingHelper ("create " + pathToStreamable);
	
	if (! response.equals("0") && ! response.equals("")) {
	    try {
		logger.debug("getStreamingLink: queryStreamingHelper replied: " + response);								
		return new URL("rtsp://" + streamingServer + response);
	    } catch (MalformedURLException mue) {
		logger.warn("Cannot make rtsp URL: rtsp://" + streamingServer + response);
	    }
	}
	
	return null;
    }

    public String getStreamingLinkString (String nodeId) {

	if ((nodeId == null) || (nodeId.equals("")))
	    return null;

	String pathToStreamable = getStreamableForMedia (nodeId);
	if (pathToStreamable == null) {
	    logger.warn("getStreamingLink: pathToStreamable is null");								
	    return null;
	}
	logger.debug("getStreamingLink: Sending 'create "+pathToStreamable+"'");								
	String response = queryStreamingHelper ("create "+pathToStreamable);
	
	if (! response.equals("0") && ! response.equals("")) {
	    logger.debug("getStreamingLink: queryStreamingHelper replied: " + response);								
	    // Returns the helper's reply unchanged, without the rtsp prefix; this is the form that
	    // deleteStreamingLink(String) sends back.
	    return response;	
	}
	
	return null;
    }



    /**
     * Returns the node's own path if it already ends in a streaming extension. Otherwise it
     * returns the path of a sibling under any parent that carries the extension chosen by format
     * and has the same base name. It returns null when the node has no URL or no match is found.
     */
    private String getStreamableForMedia (String nodeId) {

	String nodeBaseName            = null;
	String nodeFormat              = null;
	String[] parents               = null;
	// Video is kept unless step 2 finds an audio format.
	String streamingFileExtension  = fileExtensionStreamingVideo; // Default: Video


	// 1) Check, if the node itself is a streamable media file
	char separator = '/';
	OurURL nodeURL = aodb.getObjectURL (nodeId, ArchiveAccessContext.FILE_UX_URL);
	if (nodeURL != null) {
	    nodeBaseName = nodeURL.getPath();
	    // The extension is tested as a raw suffix with no dot in front of it.
	    if (nodeBaseName.endsWith(fileExtensionStreamingVideo) || nodeBaseName.endsWith(fileExtensionStreamingAudio))
		return nodeBaseName;
	    // Currently (and for our systems) it should be safe to guess:
	    if (nodeBaseName.lastIndexOf('\\') > nodeBaseName.lastIndexOf('/'))
		separator='\\';
	    // Example: /corpus/x/rec.wav gives rec.wav here and rec after the next line; a name
	    // without a dot is kept whole.
	    nodeBaseName = nodeBaseName.substring (nodeBaseName.lastIndexOf(separator)+1);
	    if (nodeBaseName.lastIndexOf('.') != -1)
		nodeBaseName = nodeBaseName.substring (0, nodeBaseName.lastIndexOf('.'));
	}

	// 2) Check the node's format to be audio, default is video
	Node node = csdb.getNode (nodeId);
	if (node != null) {
	    nodeFormat = node.getFormat();
	    if (nodeFormat != null) {
		// Any format that starts with "audio" switches to the audio extension; a missing node or
		// format keeps video.
		if (nodeFormat.matches("audio.*")) 
		    streamingFileExtension  = fileExtensionStreamingAudio;
	    }
	}

	// 3) Find the parent
	parents = csdb.getParentNodes (nodeId);
	// Without a base name from step 1 no sibling can match, so the search is skipped.
	if (nodeBaseName==null || parents==null) {
	    return null;
	}

	// 4) Get all children of our parents and find a file with the streamable extension
	//    and the same base name as the node
	for (int i = 0; i < parents.length; i++) {
	    String[] siblings = csdb.getSubnodes (parents[i]);
	    for (int j = 0; j < siblings.length; j++) {
		OurURL siblingURL = aodb.getObjectURL (siblings[j], ArchiveAccessContext.FILE_UX_URL);
		if (siblingURL == null)
		    continue;
		// Only local file URLs are considered as streaming sources.
		if (! siblingURL.getProtocol().equals("file"))
		    continue;

		if (siblingURL.getPath().endsWith(streamingFileExtension)) {
		    String siblingBaseName = siblingURL.getPath();
		    if (siblingBaseName.lastIndexOf('\\') > siblingBaseName.lastIndexOf('/'))
			separator='\\';
		    siblingBaseName = siblingBaseName.substring (nodeBaseName.lastIndexOf(separator)+1);
		    // Example: /corpus/x/rec.mp4 loses its extension to become /corpus/x/rec, and the next
		    // line cuts the directory to leave rec, which matches a node base name of rec.
		    if (siblingBaseName.lastIndexOf('.') != -1)
			siblingBaseName = siblingBaseName.substring (0, siblingBaseName.lastIndexOf('.'));
		    // still need to cut off directory name
		    siblingBaseName = siblingBaseName.substring (siblingBaseName.lastIndexOf(separator)+1);
		    if (siblingBaseName.equals(nodeBaseName))
			return siblingURL.getPath();
		}
	    }
	}
	return null;
    }



    // ----------------------------------------------------------------------------



    /**
     * Delete a streaming link
     * @param link a link to the streaming version (as returned by getStreamingLink)
     * @return true, if successful
     */
    public static boolean deleteStreamingLink (URL link) {

	if (link == null)
	    return false;
	// Only the URL's path is sent, matching the path part the helper returned when the link was
	// created.
	String file = link.getPath();
	logger.info("deleteStreamingLink/URL: Sending 'delete " + file + "'");								
	String response = queryStreamingHelper("delete " + file);
	// Only a reply of exactly "1" counts as success; an empty reply from a failed connection gives
	// false.
	return response.equals("1");
    }


    /**
     * Delete a streaming link
     * @param link a link to the streaming version (as returned by getStreamingLinkString)
     * @return true, if successful
     */
    public static boolean deleteStreamingLink (String link) {
	if (link == null)
	    return false;
	logger.info("deleteStreamingLink/String: Sending 'delete " + link + "'");								
	String response = queryStreamingHelper("delete " + link);
	return response.equals("1");
    }



    /**
     * Opens a new connection for each request and sends one newline-terminated line. It then joins
     * every reply line, with no separators, until the helper closes the stream. IO errors are
     * logged and the method returns whatever was read so far, often an empty string; the socket,
     * and with it its streams, is closed in every case.
     */
    private static String queryStreamingHelper (String request) 
    {
	StringBuffer response = new StringBuffer();
	try (Socket sock = new Socket (streamingServer, streamingHelperPort)) {
	    DataOutputStream os = new DataOutputStream (sock.getOutputStream()); 
	    // A null or empty request sends nothing, but the reply is still read.
	    if ((request != null) && (! request.equals(""))) {
		request = request + '\n';
		os.writeBytes(request);
	    }
	    os.flush();
	    BufferedReader rd = new BufferedReader (new InputStreamReader (sock.getInputStream()));
	    String str = "";
	    while ((str = rd.readLine()) != null)
		response.append (str);
	    rd.close();
	    os.close();
	    sock.close();
	} catch (IOException ioe) {
	    logger.error("queryStreamingHelper failure for request: '" + request + "' IOException: "+ioe, ioe);
	}
	return response.toString();
    }

}
