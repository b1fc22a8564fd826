package nl.zendatix.corpusstructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Properties;

import nl.zendatix.bcarchive.spider.IMDINode;
import nl.zendatix.handle.util.HandleParser;
import nl.zendatix.handle.util.implementation.HandleParserImpl;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Object to translate URIs between different (known) URI schemas and running contexts.<br/>Also handles some additional type-to-type translations (e.g. handle translations)<br/> Contains context properties:
 * <li> file://ux-path/ mapping to archive roots local to the server.</li>
 * <li> file:\\unc-path\ mapping to archive roots local to the server.</li>
 * <li> http://archiveroot mapping to archive roots used by external clients (may be translated by a third (proxy) server.</li>
 * <li> http://a.handle.proxy/ to be used as root for all handles (will have handle appended)</li>
 */
public class ArchiveAccessContext {
	private static Logger logger = LoggerFactory.getLogger(ArchiveAccessContext.class.getName());
	
	/**
	 * This must equal the length of both root tables. Each table index is a context constant from
	 * 0 to 6.
	 */
	private static final int aRootsLen=7;
	public static final int NO_TRANSLATION=0;
	public static final int FILE_UX_URL=1;
	public static final int FILE_UNC_URL=2;
	public static final int HTTP_URL=3;
	protected static final int HANDLE_HOST=4;
	protected static final int HANDLE_PREFIX=5;
	protected static final int ARCHIVE_NAME=6;
	public static final int TABLE_URL_CONTEXT=HTTP_URL;
	public static final int DEFAULT_SERVER_ACCESS_CONTEXT=HTTP_URL;
	private static int file_url_context = 0;
	/**
	 * Index 0 is null because NO_TRANSLATION has no property.
	 */
	private static final String aRootsPropertyNames[] = {
		null,
		"UNIX_ARCHIVE_ROOT",
		"WINDOWS_ARCHIVE_ROOT",
		"HTTP_ARCHIVE_ROOT",
		"HANDLE_WEB_PROXY",
		"HANDLE_PREFIX",
		"ARCHIVE_NAME"
	};
	/**
	 * HANDLE_PREFIX and ARCHIVE_NAME have no default, so updateRoot(null) stores null for them.
	 */
	private static final String aRootsDefaults[] = {
		null,
		"file:/UX_DEFAULT/",
		"file:\\UNC_DEFAULT\\",
		"http://HTTP_DEFAULT/",
		"http://hdl.handle.net/",
		null,
		null
	};
	private String aRoots[]; // aRootsLen
	/**
	 * This stays true until the first updateRoot stores a value. The constructor fills in no
	 * defaults, so until then getRoot warns on every call and returns null.
	 */
	private boolean defaultsActive;
   
    
	static {
		// pick the local file URL context from the operating system (Windows or Unix)
		if ( System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			// This is chosen once per JVM from os.name and never changes afterwards.
			file_url_context = FILE_UNC_URL;
		} else {
			file_url_context = FILE_UX_URL;
		}
	}

	
  protected ArchiveAccessContext() {
		aRoots=new String[aRootsLen];
		defaultsActive=true;
  }
  
  public String getRoot(int context) {
	 // NO_TRANSLATION and out-of-range contexts give null with no warning.
	 if(context<FILE_UX_URL || context> ARCHIVE_NAME)return null;
	if(defaultsActive)logger.warn("getRoot("+context+") - not configured, using defaults! = "+ aRoots[context]);
	 return aRoots[context];
  }
  
  public static String getPropName(int context){
  	if(context<0 || context >= aRootsPropertyNames.length )return null;
	return aRootsPropertyNames[context];
  }

	public String getHandleProxy() {
		return getRoot(HANDLE_HOST);
	}

	public String getHandlePrefix() {
		return getRoot(HANDLE_PREFIX);
	}

	public String getArchiveName() {
		return getRoot(ARCHIVE_NAME);
	}
  
	/**
	 * Retrieve the file_url_context configuration property for this ArchiveAccessContext.
	 * @return the FILE_UX_URL or FILE_UNC_URL static struct.
	 */
	public static int getFileUrlContext() {
		return file_url_context;
  }
	
	/**
	 * Set the root for @param context; a null @param root selects the default.
	 * @throws MalformedURLException if a URL root is not a valid URL
	 */
	public void updateRoot(int context, String root) throws MalformedURLException {
		// An unknown context is ignored with a warning, not an exception.
		if (context < FILE_UX_URL || context > ARCHIVE_NAME) {
			logger.warn("updateRoot: attempt to update undefined entry " + context + " ignored. String was: " + root);
			return;
		} 
		if (root == null)
			root = aRootsDefaults[context];
		if (root != null && root.indexOf("///") != -1) {
			root = root.replaceFirst("///", "/");
		}
		if (root != null) {
			if (context < HANDLE_HOST) {
				if (!root.endsWith("/") && !root.endsWith("\\")) {
					root = root + "/";
				}
				try {
					new OurURL(root);
				} catch (MalformedURLException murle) {
					logger.error("updateRoot: Invalid root URL: " + murle);
					// The exception is rethrown before the store, so the old root and
					// defaultsActive stay as they were.
					throw murle;
				}
			}
		}
		if (context == HANDLE_PREFIX) {
			logger.debug("### updateRoot: aRoots[HANDLE_PREFIX]=" + root);
		}
		aRoots[context] = root;
		defaultsActive = false;
	}
	
	/**
	 * Load the roots from a property file, looked up on disk first and then on the classpath.
	 * @param propertyFileName
	 * @return false if the file could not be found or read
	 */
	public boolean loadPropertyFile (String propertyFileName) {
		// System properties act as defaults, so a system property with a root name is used when
		// the file lacks that key.
		Properties aacProps = new Properties(System.getProperties());
		InputStream is = null;
		try {
			// The disk path is tried first; the classpath lookup adds a leading "/" to make the
			// resource name absolute.
			if (new File(propertyFileName).exists()) {
				is = new FileInputStream(propertyFileName);
			} else {
				is = this.getClass().getResourceAsStream("/" + propertyFileName);
			}
			if (is == null) {
				logger.debug("could not find propertyfile: " + propertyFileName);
				return false;
			}
			aacProps.load(is);
			logger.info("loaded propertyfile: " + propertyFileName);
		} catch (IOException e) {
			logger.error("problem loading property file: " + propertyFileName + " " + e);
			return false;
		} finally {
			if(is !=null){
				try {
					is.close();
				} catch(IOException ioe) {
					logger.error("problem closing property stream: "+ioe);
				}
			}
		}
		return processPropertiesFile(aacProps);
	}
	
	/**
	 * Set this Object's properties file to @param aacProps
	 * @param aacProps
	 */
	public boolean setAacPropertiesFile(Properties aacProps){
		return processPropertiesFile(aacProps);				
	}
	
	/**
	 * Process an Object @param aacProps's properties to
	 * update this ArchiveAccessContext's properties 
	 * @param aacProps
	 */
	protected boolean processPropertiesFile(Properties aacProps){
		int[] contexts = new int[]{FILE_UX_URL, FILE_UNC_URL, HTTP_URL, HANDLE_HOST, HANDLE_PREFIX, ARCHIVE_NAME};  // it just happens we do not care for NO_TRANSLATION
		for (int i = 0; i < contexts.length; i++) {
			int context = contexts[i];
			// A missing property falls back to the current root, so loading keeps values the file
			// does not list. If the current root is also null, updateRoot applies the default.
			String root = aacProps.getProperty(ArchiveAccessContext.getPropName(context), aRoots[context]);
			try {
				this.updateRoot(context,root);				
			} catch (MalformedURLException mue) {
				// An invalid root keeps the previous value, and the loop goes on with the next
				// context.
				logger.warn("loadPropertyFile: Ignored invalid URL '" + root + "', context " + context);
			}
		}
		return true;
	}	
	
	/**
	 * This is the archive link to server URL translation code. The Id (resource URID)
	 * has to resolve to the same string as the URL.
	 *
	 * @param	in		the MDI node for which to obtain a URL
	 * @param accessContext the access context for which to apply URL rules. Context can be changed back and forth using uriInContext and inTableContext.
	 * @param ao the archive objects database used to resolve the URID
	 * @return	the URL for the given node.
	 */
	public OurURL fetchURL(IMDINode in, int accessContext, ArchiveObjectsDB ao) {
		OurURL url = in.getURL();
		String urid = in.getURID();
		if(urid==null) return url;
		HandleParser hp = new HandleParserImpl(this.getHandlePrefix());
		// The URID is given the handle prefix before the database lookup. URI.create throws
		// IllegalArgumentException on bad syntax, and it is not caught here.
		urid = hp.prepareHandleWithHdlPrefix(URI.create(urid)).toString();
		String nodeId = ao.getObjectForPID(urid);
		if (nodeId == null) {
			logger.warn("No archiveobject found for pid: " + urid);
			return url;
		}
		if (!NodeIdUtils.isNodeId(nodeId)) {
			logger.warn("Invalid URID for link: " + urid + " for " + url);
			return url;
		}
		OurURL resolved = null;
		try {
			resolved =  ao.getObjectURL(nodeId, accessContext);
			logger.debug("### fetchURL: accessContext=" + accessContext + " nodeId=" + nodeId + " result=" + resolved);			
		} catch(UnknownNodeException une) {
			// resolved stays null 
		}
		if (resolved == null) {
			logger.warn("URID does not resolve: " + urid + " NodeId: " + nodeId);
			return url;
		}
		if (url == null) {
			logger.debug("$ URID link without URL: " + urid);
			return resolved;
		}
		if (url.sameFile(resolved)) {
			return url;
		}
		// Move the node's URL to the table context, then to the requested context, and compare
		// again. Any failure here falls through to the mismatch below.
		try {
			// put the url back into the requested access context before comparing again
			OurURL inContext = new OurURL(this.uriInContext(
				this.inTableContext(stringToURI(url.toString())).toString()
					,accessContext).toURL());
			if (inContext.sameFile(resolved)) {
				logger.debug("$ URID link matches after context fixup: " + urid + " for " + inContext);
				return inContext;
			}
		} catch (Exception e) {
			logger.warn("URID / URL comparison problem, exception: "+e);
		}
		logger.warn("URID / URL mismatch in DB for link. URID: " + urid +
			" has DB URL: " + resolved + " not " + url);
		// On a mismatch the database URL wins over the node's own URL.
		return resolved;
	}
	
	/**
	 * Turn the @param urlspec into a classic URL which can be (potentially)
	 * converted into an URI.
	 * @param urlspec
	 * @param force
	 * @return
	 * @throws MalformedURLException
	 */
	public OurURL toClassicURL(String urlspec,boolean force, ArchiveObjectsDB resolver)
		throws MalformedURLException {			
		if (urlspec == null) {
			return null;
		}
		if (urlspec.startsWith("file:")) {
			return new OurURL(urlspec);
		}
		if (!urlspec.startsWith("hdl:")) {
			return new OurURL(urlspec);
		}
		String ourHandleHTTPProxy = this.getHandleProxy();

		//decode the handle
		String ourHandle = urlspec.substring(4);
		while (ourHandle.startsWith("/")) {
			ourHandle = ourHandle.substring(1);
		}
		//if the handle proxy is not defined, or set to auto
		//use the old local database method
		if (force || ourHandleHTTPProxy==null || ourHandleHTTPProxy.equals("auto")) {
			if(resolver==null) {
				throw new MalformedURLException("no resolver - could not resolve handle: " + ourHandle);				
			}
			try {
				return resolver.getObjectURL(ourHandle,HTTP_URL);
			} catch(UnknownNodeException une) {
				logger.warn("toClassicURL: could not resolve handle: " + ourHandle+" error: "+une);
				throw new MalformedURLException("could not resolve handle: " + ourHandle+" error: "+une);
			}
		}
		//assemble url
		return new OurURL(ourHandleHTTPProxy+ourHandle);
	}	
	
	/**
	 * Find out the access context for the given @param uri and convert this
	 * syntactically into a corpus server URI. The configured handle service will <b>NOT</b> be called,
	 * this is used to return a URI that is valid to display in an HTML table.
	 */
	public URI inTableContext(URI uri){
		if(uri==null)return null;
		// A context of -1 is passed on as well; getRoot(-1) returns null, so only the HTTP merge
		// applies. A relative URI has no table context and gives null.
		int context = this.getAccessContextFromURI(uri.toString());
		try{
			 uri = this.uriToTableContext(uri,context);
			 return  uri==null ? null : this.uriInContext(uri.toString(),ArchiveAccessContext.TABLE_URL_CONTEXT);
		}catch(URISyntaxException use){
			logger.warn("inTableContext: malformed URI: "+use);
		}
		return uri;
	}
	
	/**
	 * Merge two URIs. After this conversion the @param urlstr may
	 * be in a mixed table context. Url is not parsed strictly!
	 */
	public URI mergeURI(String contextstr,String urlstr)
		throws URISyntaxException {	
		try{
			if(urlstr==null || urlstr.equals("")){
				return this.stringToURI(contextstr);
			}
			if(urlstr.startsWith("file:") ||
					urlstr.startsWith("http:") ||
					urlstr.startsWith("ftp:") ||
					urlstr.startsWith("https:")||
					urlstr.indexOf(':')==-1){ // probably a relative path
				OurURL merged = new OurURL(
					new OurURL(contextstr),
					urlstr
				);
				urlstr = merged.toString();
			}
			return this.stringToURI(urlstr);
		}catch(MalformedURLException mue){
			logger.warn("mergeURI: Malformed URL: "+mue);
			throw new URISyntaxException(urlstr,"malformed URL");
		}
	}	

	/**
	 * Convert a String representation of an URL into a URI, taking care of the
	 * URL decoding rules.
	 * URL encoded URIs can not be converted into URL's without first a URI being generated.
	 */
	public URI stringToURI(String urlString) throws URISyntaxException{
		if(urlString==null)return null;
		try{ // a string that is already URL encoded is parsed as it is
			// If decoding changes the string, it already held escapes and is parsed as it is. A
			// '+' also decodes (to a space), so "a+b" takes this path too. A '%' that starts no
			// escape cannot be decoded; the URI constructor below quotes it.
			String decoded = URLDecoder.decode(urlString,"UTF-8");
			if(!decoded.equals(urlString)){
				return new URI(urlString);
			}
		}catch(UnsupportedEncodingException | IllegalArgumentException ex){
		}
		// use the URI constructor: it follows the correct rules
		{
			int colon = urlString.indexOf(':');
			// A scheme is required; it is the text before the first ':'.
			if(colon==-1)throw new URISyntaxException(urlString,"URI is not absolute");
			String urlstrSchema = urlString.substring(0,colon);
			String urlstrSSP = urlString.substring(colon+1);
			String urlstrFragment = null;
			int fragment = urlstrSSP.indexOf('#');
			if(fragment!=-1){
				urlstrFragment = urlstrSSP.substring(fragment+1);
				urlstrSSP = urlstrSSP.substring(0,fragment);
			}
			// The three-argument constructor quotes characters that are illegal in a URI. The
			// fragment is split off at the first '#' so that it is not quoted into the
			// scheme-specific part.
			return new URI(urlstrSchema,urlstrSSP,urlstrFragment);
		}
	}

	/**
	 * Need to be able to convert the URL to a usable access context!
	 * This is how to do that:<br/>
	 * <li>Apply the translations.</li>
	 * <br/>
	 * Method may be called to <u>remove</u> the current access context
	 * for data included in the database and related tables, if
	 * <li>@param context is 0/NO_TRANSLATION .</li>
	 */
	public URI uriToTableContext(URI uri, int context){ // URLs contain encoded spaces "%20" !
		if(context == NO_TRANSLATION)return uri;
		if(uri==null)return uri;
		// A relative URI gives null, unlike NO_TRANSLATION, which returns the input unchanged.
		if(!uri.isAbsolute())return null;
		String urlstr = uri.toString();
		
		// collapse a triple "/" into a single one
		if (urlstr.indexOf("///") > -1) {
			urlstr = urlstr.replaceFirst("///", "/");
		}
		
		String myRoot = this.getRoot(context);
		if(myRoot!=null && urlstr.startsWith(myRoot)){
			urlstr = urlstr.substring(myRoot.length());
		}else
			if(urlstr.startsWith("file") || // detect back- and forward slash path errors
				urlstr.startsWith("/")){
			logger.warn("uriToTableContext: Suspicious conversion: "+myRoot+" for "+urlstr);
		}
		try{
			// With no HTTP root the original URI is returned, so the source root is left on it.
			if(this.getRoot(HTTP_URL)==null){
				return uri;
			}else{
				return this.mergeURI(this.getRoot(HTTP_URL),urlstr);
			}
		}catch(URISyntaxException use){
			logger.warn("uriToTableContext: "+use);
			return uri;
		}
	}

	/**
	 * Need to be able to convert the URL <u>to</u> a usable access context!
	 * @param context		of FILE_UX_URL,FILE_UNC_URL or HTTP_URL, 
	 * each of which can be translated into a external URL with the proxy translation
	 * or an internal file path.
	 * 
	 *  This is how to do that:<br/>
	 * <li>Strip off the old access context.</li>
	 * <li>Apply the translations.</li>
	 * <br/>
	 * Though this implementation allows for changes to various access contexts, in practice
	 * we want to convert into relative (nothing left) or use a context that we know the web-server
	 * is listening to... Only HTTP is known to be available for any possible clients to our systems
	 * and ... even that throws up trouble.
	 *
	 */
	public URI uriInContext(String turl, int context) throws URISyntaxException { // URLs contain encoded spaces "%20" !
		logger.debug("uriInContext: URI conversion for root: " + getRoot(HTTP_URL) + " with " + turl + " and context: " + context);
		if (turl == null) return null;
		// Spaces are encoded before any prefix test, so the roots are matched against the encoded
		// form.
		turl = turl.replace(" ","%20"); // this saves some illegal character errors ( when reading in XML )
		// -1, the result for an unknown context, is treated like NO_TRANSLATION.
		if (context == NO_TRANSLATION || context == -1) return new URI(turl);
		// collapse a triple "/" into a single one
		if (turl.indexOf("///") > -1) {
			turl = turl.replaceFirst("///", "/");
		}
		
		// Only the HTTP root is stripped, so the input must be HTTP or relative. Translation
		// service URLs stay absolute, and mergeURI then returns them unchanged.
		if (getRoot(HTTP_URL) != null && turl.startsWith(getRoot(HTTP_URL))) {
			if (turl.startsWith(getRoot(HTTP_URL) + 
					(getRoot(HTTP_URL).endsWith("/") ? "ds/TranslationService" : "/ds/TranslationService"))) {
				logger.debug("Not rewriting translation service urls");
			} else {
				turl = turl.substring(getRoot(HTTP_URL).length());
			}
		} else { // detect back- and forward slash path errors
			if (turl.startsWith("file") || turl.startsWith("/")) {
				logger.info("uriInContext: Suspicious URI conversion: " + getRoot(HTTP_URL) + " for " + turl);
			}
		}
		if(getRoot(context)!=null) return this.mergeURI(getRoot(context), turl);
		return new URI(turl);
	}

	/**
	 *<br/>Need to be able find out what the current access context is! From an URL ?
	 * <br/>The URL is matched against the configured roots of the UNC, UX and HTTP contexts.
	 * <br/>
	 * Returns values that range between -1 and HTTP_URL.<br/>
	 * If context can not be determined, then <tt>-1</tt> is returned!
	 */
	public int getAccessContextFromURI(String urlstr){
		if(urlstr==null)return -1;
		if(urlstr.startsWith("hdl:"))return NO_TRANSLATION; // avoid processing the handles...
		// collapse a triple "/" into a single one
		urlstr = urlstr.replaceFirst("///","/");
		// The UNC root is checked before the UX root, which is checked before the HTTP root; the
		// first prefix that matches wins.
		if(getRoot(FILE_UNC_URL)!=null){
			if(urlstr.startsWith(getRoot(FILE_UNC_URL))){
				return FILE_UNC_URL;
			}
		}
		if(getRoot(FILE_UX_URL)!=null){
			if(urlstr.startsWith(getRoot(FILE_UX_URL))){
				return FILE_UX_URL;
			}
		}
		if(getRoot(HTTP_URL)!=null){
			if(urlstr.startsWith(getRoot(HTTP_URL))){
				return HTTP_URL;
			}
		}
		
		// An absolute file or HTTP URL outside every configured root needs no translation. Other
		// schemes and relative paths give -1.
		if(urlstr.startsWith("file:"))return NO_TRANSLATION;
		if(urlstr.startsWith("http:"))return NO_TRANSLATION;
		if(urlstr.startsWith("https:"))return NO_TRANSLATION;
		return -1;
	}
	
	/**
	 * Set a different Logger to use than the class.Name global logger
	 * @param l
	 */
	public static void setLogger(Logger l){
		// The logger is static, so this affects every instance.
		logger = l;
	}
}
