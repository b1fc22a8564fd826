package nl.zendatix.bcarchive.spider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX2 XML-to-event-stream converter. The class uses the Xerces SAX2 parser to
 * stream the XML document to the IMDI content handler. It keeps a record of
 * where it is in the XML document tree, so that it can collect the entities
 * that are of interest. It keeps separate lists of
 * child nodes by their IMDI types, this saves time when processing the IMDI
 * document at a later time, since individual types can be identified without a
 * traversal of the IMDI document tree.
 */
public class IMDIContentHandler implements ContentHandler {

    static Logger _logger = LoggerFactory.getLogger(IMDIContentHandler.class);

    // begin IMDI specific data
    private static String _imdiParser = "org.apache.xerces.parsers.SAXParser";
    private static String _imdiValidation = "http://xml.org/sax/features/validation";
    private static String _imdiNamespaces = "http://xml.org/sax/features/namespaces";
    private static String _imdiNSPrefixes = "http://xml.org/sax/features/namespace-prefixes";

    // The SAX2 reader feeding this content handler
    private XMLReader _imdiReader = null;

    private Locator _locator;
    private String _elementTextContent = "";

    // The base URL of the input file
    private OurURL _baseURL;

    // Stores the link type while reading an IMDI file (used internally)
    private String _currentImdiType = "Unknown";
    private String _currentLinkType = "Unknown";
    private String _currentFormat = "Unknown";
    private String _currentName = "Unknown";
    private String _currentTitle = "Unknown";
    private String _currentURID = null;
    private String _currentURL = null;

    private String _currentSelfURID = null;
    private String _currentCatalogueLink = null;
    private String _currentCatalogueURID = null;

    // Points to the current node in the broken-down document tree
    private Stack<ContextNode> _currentContext;

    //remember counts for each context key
    private Map<String, Integer> _counterMap = null;

    // Lists of links for special handling (faster, side-effecting traversals)
    private List<IMDINode> _infoNodes = new ArrayList<IMDINode>();
    private List<IMDINode> _mediaNodes = new ArrayList<IMDINode>();
    private List<IMDINode> _writtenNodes = new ArrayList<IMDINode>();
    private List<IMDINode> _lexiconNodes = new ArrayList<IMDINode>();
    private List<IMDINode> _corpusLinks = new ArrayList<IMDINode>();
    // Filesize and lastmodified.
    private long _lastModified = 0L;
    private long _fileSize = 0L;
    // indicate if file: URLs containing a absoute paths should be block
    //      (should always be blocked except during tests)
    private boolean _blockAbsolute = true;

    //aux data
    private static final Set<String> linkTypes = new HashSet<String>();

    static {
        linkTypes.add("MediaFile");
        linkTypes.add("WrittenResource");
        linkTypes.add("LexiconResource");
        linkTypes.add("CorpusLink");
    }
    private static final Set<String> skipNames = new HashSet<String>(); // these elements are transparent to context

    static {
        skipNames.add("METATRANSCRIPT");
        skipNames.add("MDGroup");
        skipNames.add("Keys");
        skipNames.add("CommunicationContext");
        skipNames.add("Resources");
    }
    private static final Set<String> multiNames = new HashSet<String>(); // these elements appear multiple times (need index in context)

    static {
        multiNames.add("MediaFile");
        multiNames.add("WrittenResource");
        multiNames.add("LexiconResource");
        multiNames.add("Source");
        multiNames.add("Anonyms");
        multiNames.add("Description");
        multiNames.add("Language");
        multiNames.add("Actor");
        multiNames.add("Region");
        multiNames.add("Key");
    }
    private static final Set<String> linkNames = new HashSet<String>(); // these elements carry links

    static {
        linkNames.add("ResourceLink");
        linkNames.add("Link");
        linkNames.add("CorpusLink");
    }
    private static final Set<String> imdiTypes = new HashSet<String>(); // IMDI type elements will be set as current context for spread of data to the nodes

    static {
        imdiTypes.add("Unknown");
        imdiTypes.add("Corpus");
        imdiTypes.add("Session");
        imdiTypes.add("Lexicon");
        imdiTypes.add("Catalogue");
    }

    public IMDIContentHandler() {
        this((ErrorHandler) null);
    }

    /**
     * Constructor. Initializes an IMDIContentHandler that references
     * itself as SAX2 handler. The input url is set by parse() or
     * init(OurURL).
     * If an Errorhandler is supplied, some validation errors are captured and
     * reported. Otherwise they will simply be ignored thus closing one's
     * eyes to errors.
     */
    public IMDIContentHandler(ErrorHandler eh) {
        // Reader creation failures surface as an unchecked RuntimeException, so a handler is never
        // built without a configured reader.
        try {
            _imdiReader = createIMDIReader(this);
        } catch (SAXException saxe) {
            throw new RuntimeException("Cannot init content handler, SAXException: " + saxe);
        }
        _imdiReader.setContentHandler(this);
        // Without an ErrorHandler, SAX reports no validation errors; only fatal errors stop the
        // parse.
        if (eh != null) {
            _imdiReader.setErrorHandler(eh);
        }
    }

    /**
     * This method has the responsibility of processing one file.
     *
     * @param url the url of the IMDI file to parse
     */
    public void parse(OurURL url) throws IOException, SAXException {
        URLConnection inputConn = url.openConnection();

        // Only a connect timeout above 60000 ms is cut to 10000 ms. A timeout of 0, meaning no
        // limit, is not above 60000 and is kept as it is.
        if (inputConn.getConnectTimeout() > 60000) {
            inputConn.setConnectTimeout(10000);
        }

        parse(inputConn);
    }

    /**
     * This method has the responsibility of processing one file.
     *
     * @param inputConn the InputStream URLConnection from which to parse
     */
    public void parse(URLConnection inputConn) throws IOException, SAXException {
        // URLConnection reports 0 when the last-modified time is unknown and -1 when the content
        // length is unknown; both values are stored unchanged.
        _lastModified = inputConn.getLastModified();
        _fileSize = inputConn.getContentLength();

        InputStream inputStream = inputConn.getInputStream();

        try {
            InputSource inputSource = new InputSource(inputStream);

            // The system id is the file's directory with a trailing slash, so relative DTD or
            // schema references resolve beside the file. For example, ".../corpus/s1.imdi" becomes
            // ".../corpus/".
            String uri = inputConn.getURL().toString();
            int lastSlash = uri.lastIndexOf("/");
            if (lastSlash >= 0) {
                uri = uri.substring(0, lastSlash);
            }
            inputSource.setSystemId(uri + "/");

            // init resets per-file state before parsing, but the collected lists are not reset
            // here, so they keep growing across parses until clearLists is called.
            init(new OurURL(inputConn.getURL()));
            _imdiReader.parse(inputSource);
        } finally {
            // The stream is closed, and an HTTP connection disconnected, even when the parse
            // throws.
            inputStream.close();
            if (inputConn instanceof HttpURLConnection) {
                ((HttpURLConnection) inputConn).disconnect();
            }
        }
    }

    /**
     * Handle the characters event. This appends trhe character data to the
     * elementTextConetent data member, which can be accessed by getTextContent()
     *
     */
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node into several calls, so the chunks are appended.
        String text = new String(ch, start, length);
        _elementTextContent = _elementTextContent + text;
    }

    /**
     * Return the text content of the current node. Trims leading and trainling
     * whitespaces, newlines, etc.
     *
     */
    protected String getTextContent() {
        // The buffer is reset only in startElement, so the text is complete only for leaf
        // elements. For a parent it holds whatever arrived after its last child started.
        return _elementTextContent.trim();
    }

    /**
     * Handle the endDocument event. This is a no-op and only present as a
     * matter of completeness.
     *
     */
    public void endDocument() {
    }

    /**
     * Handle the endPrefixMapping event. This is a no-op and only present as a
     * matter of completeness.
     *
     */
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Handle the startDocument event. This is a no-op and only present as a
     * matter of completeness.
     *
     */
    public void startDocument() {
    }

    /**
     * Handle the startPrefixMapping event. This is a no-op and only present as a
     * matter of completeness.
     *
     */
    public void startPrefixMapping(String prefix, String uri) {
    }

    /**
     * Handle the processingInstruction event. This is a no-op and only present
     * as a matter of completeness.
     *
     */
    public void processingInstruction(String target, String data) {
    }

    /**
     * Handle the skippedEntity event. This is a no-op and only present as a
     * matter of completeness.
     *
     */
    public void skippedEntity(String name) {
    }

    /**
     * Initialize the content handler for a new IMDI file. URL is the url for
     * the IMDI file.
     *
     */
    public void init(OurURL url) {
        // A fresh counter map makes repeated-element indices restart at 1 for every file.
        _currentContext = new Stack<ContextNode>();
        _counterMap = new HashMap<String, Integer>();
        _currentName = "Unknown";
        _currentTitle = "Unknown";
        _currentImdiType = "Unknown";
        _currentLinkType = "Unknown";
        _currentFormat = "Unknown";
        _currentURID = null;
        _currentURL = null;
        _currentSelfURID = null;
        _currentCatalogueLink = null;
        _currentCatalogueURID = null;

        _baseURL = url;
    }

    /**
     * Blank the list of collected children through a call to this content handler.
     * This should be called after consumption to avoid multiply doing things.
     *
     */
    public void clearLists() {
        // New lists are created instead of clearing, so lists already returned by the getters keep
        // their contents.
        _infoNodes = new ArrayList<IMDINode>();
        _mediaNodes = new ArrayList<IMDINode>();
        _writtenNodes = new ArrayList<IMDINode>();
        _lexiconNodes = new ArrayList<IMDINode>();
        _corpusLinks = new ArrayList<IMDINode>();
    }

    /**
     * Controls if File:/ URLs containing an absolote path is blocked.
     * This attribute should always be set to true.except when running tests.
     *
     */
    public void setBlockAbsolute(boolean b) {
        _blockAbsolute = b;
    }

    public long getLastModified() {
        return _lastModified;
    }

    /**
     * the size for this file
     *
     */
    public long getFileSize() {
        return _fileSize;
    }

    /**
     * return the type of the IMDI file e.g. Corpus, Session, etc.
     *
     */
    public String getImdiType() {
        // This is the name of the last element seen that is in imdiTypes, or "Unknown" if there is
        // none.
        return _currentImdiType;
    }

    /**
     * return the URID. This is NOT handled by handle "breakage" and has to be
     * checked by caller
     *
     */
    public String getURID() {
        return _currentSelfURID;
    }

    /**
     * return the CatalogueLink for a Corpus. Actually creates an IMDINode,
     * which is by now a bit unclean. Caller has to check for null return value.
     *
     */
    public IMDINode getCatalogueLink() {

        if (_currentCatalogueLink == null) {
            return null;
        } else {
            try {
                // The link resolves against the base URL of the parsed file, and each call builds
                // a new node with a fixed format and path.
                return new IMDINode(new OurURL(_baseURL, _currentCatalogueLink),
                        "Corpus.Catalogue.CatalogueLink", "text/x-imdi+xml",
                        _currentCatalogueURID);
            } catch (java.net.MalformedURLException mue) {
                myError("getCatalogueLink: Error creating URL from: " + _currentCatalogueLink);
                return null;
            }
        }
    }

    /**
     * return the name of the IMDI file.
     *
     */
    public String getName() {
        return _currentName;
    }

    /**
     * return the Title of the IMDI file.
     *
     */
    public String getTitle() {
        return _currentTitle;
    }

    /**
     * return the collected CorpusLinks of a Corpus.
     *
     */
    public List<IMDINode> getCorpusLinks() {
        return _corpusLinks;
    }

    /**
     * return the collected Mediafiles of a Session.
     *
     */
    public List<IMDINode> getMediaNodes() {
        return _mediaNodes;
    }

    /**
     * return the collected Written Resources of a Session.
     *
     */
    public List<IMDINode> getWrittenNodes() {
        return _writtenNodes;
    }

    /**
     * return the collected Lexical Resources of a Session.
     *
     */
    public List<IMDINode> getLexiconNodes() {
        return _lexiconNodes;
    }

    /**
     * return the collected Descriptions of a Session.
     *
     */
    public List<IMDINode> getInfoNodes() {
        return _infoNodes;
    }

    /**
     * Handle the starteElement event. This starts a context node.
     */
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {

        // reset element text content characters for all elements
        // (needed for the case of "broken" elements)
        _elementTextContent = "";

        // record this imdi element for the dataflow and push end path trigger on context stack
        enterContext(localName);

        // Is this one of the preset imdi types
        if (imdiTypes.contains(localName)) {
            _currentImdiType = localName;
            _logger.debug("IMDI Type: " + localName + " FILE: " + _baseURL);
        }

        // Is this one of the preset data element types
        if (linkTypes.contains(localName)) {
            _currentLinkType = localName;
        }

        // Is this one of the preset link elements
        if (linkNames.contains(localName)) {
            // The handle is read from attributes at the start, while the link URL itself is the
            // element text, read in endElement. CorpusLink is both a link type and a link name, so
            // it gets both.
            _currentURID = getValue(atts, "ArchiveHandle");
        }

        // Lump in source-info links. These can simply go into the info vector.
        // They are distinguished by the context
        if (localName.equals("Description")) {
            // A Description is stored as soon as it starts, from its attributes alone. Its text is
            // never used, and it is filed under the info list.
            String link = getValue(atts, "Link");
            String urid = getValue(atts, "ArchiveHandle");
            storeLink(_currentContext, "Link", localName, link, null, urid);
        }

        // Get the URID of the METATRANSCRIPT node
        if (localName.equals("METATRANSCRIPT")) {
            // An empty ArchiveHandle is treated as absent, as are the catalogue attributes below.
            _currentSelfURID = getValue(atts, "ArchiveHandle");
            if (_currentSelfURID != null && _currentSelfURID.length() == 0) {
                _currentSelfURID = null;
            }
        }

        // Get the CatalogueLink and CatalogueHandle of the Corpus node
        if (localName.equals("Corpus")) {
            _currentCatalogueLink = getValue(atts, "CatalogueLink");
            if (_currentCatalogueLink != null && _currentCatalogueLink.length() == 0) {
                _currentCatalogueLink = null;
            }

            _currentCatalogueURID = getValue(atts, "CatalogueHandle");
            if (_currentCatalogueURID != null && _currentCatalogueURID.length() == 0) {
                _currentCatalogueURID = null;
            }
        }
    }

    /**
     * Handle the endElement event. This ends a context node.
     */
    public void endElement(String namespaceURI, String localName,
            String qName) throws SAXException {

        // prepare to pop from context stack
        exitContextPrepare(localName);

        // collect the data from the current element
        if (linkNames.contains(localName)) {
            // The URL is taken before storeLink runs. This lets a CorpusLink store its own text,
            // while a ResourceLink sets the URL that its enclosing MediaFile or other resource
            // stores later.
            _currentURL = getTextContent();
        }

        // add the current element to the types list and append to parent
        if (linkTypes.contains(localName)) {
            // storeLink runs before the pop, so the path ends with this element and its index,
            // e.g. "Session.MediaFile(2)".
            storeLink(_currentContext, localName,
                    _currentLinkType, _currentURL, _currentFormat, _currentURID);
            // Link state is reset after each store, so the next resource does not inherit a
            // format, handle or URL.
            _currentLinkType = "Unknown";
            _currentFormat = "Unknown";
            _currentURID = null;
            _currentURL = null;
        }

        // commit the pop from context stack
        exitContextCommit();

        // After the pop, the top of the stack is the parent. Title and Name are taken only when
        // they are direct children of Corpus, Session, Lexicon or Catalogue.
        String context = "";

        if (!_currentContext.empty()) {
            context = _currentContext.peek().name;
        }
        // Format arrives inside a resource before that resource's end tag, so it is in place when
        // storeLink runs.
        if (localName.equals("Format")) {
            _currentFormat = getTextContent();
        } // catches Corpus/Session/etc
        else if (imdiTypes.contains(context) && localName.equals("Title")) {
            _currentTitle = getTextContent();

        } // catches Corpus/Session/etc
        else if (imdiTypes.contains(context) && localName.equals("Name")) {
            _currentName = getTextContent();

        }
    }

    /**
     * Handle the ignorableWhitespace event. This is a no-op and only present as
     * a matter of completeness.
     *
     */
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    /**
     * Handle the setDocumentLocator event. Stores the locator.
     *
     */
    public void setDocumentLocator(Locator locator) {
        _locator = locator;
    }

    /**
     * Fetch an attribute value from an IMDI element. Returns null
     * if the attribute is missing.
     *
     */
    protected String getValue(Attributes atts, String name) {
        // Only the local name is compared, so any namespace prefix is ignored, and the first
        // matching attribute wins.
        for (int i = 0; i < atts.getLength(); i++) {
            if (atts.getLocalName(i).equals(name)) {
                return atts.getValue(i);
            }
        }

        return null;
    }

    /**
     * Get context, with non-xpointer-compliant index tags for repeatable elements
     * (skip elements not in compliance in xpointer standard)
     * e.g. Session.Resources.MediaFile.ResourceLink
     *
     */
    private String getContextString(Stack<ContextNode> context) {
        StringBuffer result = new StringBuffer();
        // Names in skipNames are left out, and repeatable names get their 1-based index. For
        // example, METATRANSCRIPT, Session, Resources and MediaFile (index 2) give
        // "Session.MediaFile(2)".
        for (int i = 0; i < context.size(); i++) {
            ContextNode cn = context.get(i);
            if (!skipNames.contains(cn.name)) {
                result.append(cn.name);
                if (cn.multi) {
                    result.append("(" + String.valueOf(cn.index) + ")");
                }
                if (i < context.size() - 1) {
                    result.append(".");
                }
            }
        }

        return result.toString();
    }

    /**
     * Get context key, with index tags for repeatable ancestors but without
     * an index tag for the last element
     * e.g. Session.MDGroup . Session.Languages.Language , Session.Actors.Actor
     *
     */
    private String getContextKey(Stack<ContextNode> context) {
        // Unlike the context string, the key keeps every name and omits the index of the last
        // element, so siblings of the same name share one counter. For example, the second
        // MediaFile is counted under "METATRANSCRIPT.Session.Resources.MediaFile", and
        // ResourceLinks under different MediaFiles get different keys.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < context.size(); i++) {
            ContextNode cn = context.get(i);
            result.append(cn.name);
            if (i < context.size() - 1) {
                if (cn.multi) {
                    result.append("(" + String.valueOf(cn.index) + ")");
                }
                result.append(".");
            }
        }

        return result.toString();
    }
    /**
     * Get context index, increments and stores in in map
     *
     */
    private int getContextIndex(Stack<ContextNode> context) {

        String key = getContextKey(context);

        Integer index = _counterMap.get(key);

        // The first occurrence gets 1, so indices are 1-based.
        if (index == null) {
            index = Integer.valueOf(1);
        } else {
            index = Integer.valueOf(index.intValue() + 1);
        }
        _counterMap.put(key, index);

        return index.intValue();

    }

    /**
     * Enter a new context
     *
     */
    private void enterContext(String name) {
        // The node must be on the stack before its index is computed, because the key ends with
        // this element's name.
        ContextNode nc = new ContextNode(name);
        _currentContext.push(nc);

        // assign index int to node
        nc.putIndex(getContextIndex(_currentContext));
    }

    /**
     * Prepare to exit a context: check stack, do not actually pop!
     *
     */
    private void exitContextPrepare(String name) throws SAXException {
        // Both checks throw, so an unbalanced document aborts the parse instead of storing data
        // under a wrong path.
        if (_currentContext.empty()) {
            myError("element stack underflow for: " + name);

            // Throw exception here to dump the crap data on the floor
            throw new SAXException("XML element stack underflow for: " + name);
        }

        // check matching
        String other = _currentContext.peek().name;

        if (!name.equals(other)) {
            myError("element stack mismatch: " + other + " ... " + name);

            // Throw exception here to dump the crap data on the floor
            throw new SAXException("XML element stack mismatch: "
                    + other + " ... " + name);
        }
    }

    /**
     * Commit the exit of a context: pop
     *
     */
    private void exitContextCommit() {
        _currentContext.pop();
    }

    private void storeLink(Stack<ContextNode> context, String linkname,
            String linktype, String value, String format, String urid) {
        OurURL newURL = null;

        String path = getContextString(context);

        // An empty value counts as no link. The node can still be stored if it has a handle.
        if (value == null || value.equals("")) {
            value = null;
        } else {
            // A blocked absolute link drops the whole node, including any handle.
            if (_blockAbsolute && isAbsolute(value)) {
                myError("storeLink: 'file:' URL must not be absolute in IMDI files: "
                        + value);
                return;
            }

            try {
                // The value is URL-decoded as UTF-8 before it is resolved against the base URL.
                // For example, "a%20b.wav" becomes "a b.wav". A value that fails to decode or
                // resolve is logged and dropped.
                newURL = new OurURL(_baseURL, URLDecoder.decode(value, "UTF-8"));
            } catch (MalformedURLException mue) {
                myError("storeLink: Error creating URL from: " + value);
                return;
            } catch (UnsupportedEncodingException uee) {
                myError("storeLink: Error creating URL from: " + value);
                return;
            }

        }

        //an empty urid is semantically equivalent to no urid and the
        //client expects null for this
        if (urid != null && urid.equals("")) {
            urid = null;
        }

        // A node is stored only if it has a URL or a handle, so a stored node never has both null.
        if (newURL == null && urid == null) {
            return;
        }

        IMDINode node = new IMDINode(newURL, path, format, urid);

        // Nodes are filed by link type, and Description goes to the info list. An unknown type is
        // logged and the node is discarded.
        if (linktype.equals("MediaFile")) {
            _mediaNodes.add(node);
        } else if (linktype.equals("WrittenResource")) {
            _writtenNodes.add(node);
        } else if (linktype.equals("LexiconResource")) {
            _lexiconNodes.add(node);
        } else if (linktype.equals("Description")) {
            _infoNodes.add(node);
        } else if (linktype.equals("CorpusLink")) {
            _corpusLinks.add(node);
        } else {
            myError("storeLink: Unknown linktype: " + linktype + " node: " + node);
        }
    }

    // true if the link is an absolute local path or file: URL
    private boolean isAbsolute(String value) {
        if ((value.startsWith("/") //unix rooted
                || value.startsWith("\\")) //unc path without server
                || (value.startsWith("file:///")) //rooted file URL
                || (value.matches("(?s)^file:/\\w.*")) //file URL with a single slash
                || (value.matches("(?s)^file:/*\\p{Alpha}:.*")) //Win local
                || (value.matches("(?s)^\\p{Alpha}:.*"))) // Win local (w.o.p)
        {
            return true;
        } else {

            return false;
        }
    }

    /**
     * Report an error in the standard logger
     * with LOG level warn
     *
     */
    private static void myError(String errorMessage) {
        _logger.warn("ERROR: IMDIContentHandler: " + errorMessage);
    }

    /**
     * Create the IMDI SAX2 reader and configure it properly.
     *
     */
    private XMLReader createIMDIReader(IMDIContentHandler imdiCH) throws SAXException {
        XMLReader xmlReader = null;
        try {
            xmlReader = XMLReaderFactory.createXMLReader(_imdiParser);
            try {
                // Set the various features

                xmlReader.setFeature(_imdiValidation, true);
                // With namespace prefixes on, xmlns declarations also show up as attributes.
                xmlReader.setFeature(_imdiNamespaces, true);
                xmlReader.setFeature(_imdiNSPrefixes, true);
                // do not resolve external entities from harvested documents
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // External general and parameter entities are turned off, so harvested documents
                // cannot pull in outside content through entities.
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // The schema language property asks the validating parser to check against XML
                // Schema. Any unsupported feature or property is logged and rethrown.
                xmlReader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                        "http://www.w3.org/2001/XMLSchema");
            } catch (SAXException e) {
                _logger.warn("property not supported: " + e);
                throw e;
            }
        } catch (SAXException e) {
            myError("Parser init. error: " + e);
            throw e;
        }

        return xmlReader;
    }

    /**
     * A class to store one element of the context. Used in a stack
     *
     */
    static class ContextNode {
        String name;
        int index;
        boolean multi;

        ContextNode(String name) {
            // Only names in multiNames get an index in the context string. The index stays 0 until
            // putIndex is called right after the push.
            if (multiNames.contains(name)) {
                multi = true;
            } else {
                multi = false;
            }

            index = 0;
            this.name = name;
        }

        // assign index
        void putIndex(int index) {
            this.index = index;
        }
    }
}
