/*
 * Turns an IMDI session or catalogue XML document into a tree of MDTable objects using Apache
 * Commons Digester rules. Each public entry point builds a fresh rule set and hands it, with the
 * document URL, to processNode, which parses the document and returns the table made for the root
 * Session or Catalogue element. The helpers build three kinds of rule: an element that opens a
 * table pushes a new MDTable and names it; a child element's text becomes a name/value column on
 * whichever table is on top of the stack; and addSetNext attaches a finished table to the table
 * beneath it. Both rule sets share one lazily created XML reader.
 */
package nl.zendatix.imdidb;

import java.io.IOException;

import nl.zendatix.util.OurURL;

import org.apache.commons.digester.Digester;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *  Handles reading of MD files and converting them to appropriate <code>Tables</code>.
 */
public class MDDigester {
	/**
	 * Column names of a Language element, reused for the session-level and the actor-level
	 * language tables.
	 */
	private static final String[] LANGUAGE_TYPES = { "Id", "Name",
			"MotherTongue", "PrimaryLanguage", "Dominant", "SourceLanguage",
			"TargetLanguage" };

	/**
	 * Column names of a Contact element, added as columns of whichever table encloses the Contact
	 * (the session for a project contact, an actor, a resource, a project or the catalogue).
	 */
	private static final String[] CONTACT_TYPES = { "Name", "Address", "Email",
			"Organisation" };

	/**
	 * Column names of an Access element, flattened into the resource or catalogue row that
	 * contains it.
	 */
	private static final String[] ACCESS_TYPES = { "Availability", "Date",
			"Owner", "Publisher" };

	/**
	 * Created on the first call to getXmlReader and reused afterwards by every digester this class
	 * builds, so its features are set only once.
	 */
	private static XMLReader xmlReader;

	/**
	 * Reads the content of an .IMDI catalogue file and creates a new
	 * {@link MDTable}
	 * 
	 * @param node
	 *            the URL of the .IMDI catalogue file
	 * @return {@link MDTable} for this mdfile
	 * @throws IOException
	 *             if an IO error occurs while processing the file
	 * @throws SAXException
	 *             if an XML error occurs while processing the file
	 */
	public static MDTable processCatalogueNode(OurURL node) throws IOException,
			SAXException {
		return processNode(node, createCatalogDigester());
	}

	/**
	 * Reads the content of an .IMDI session file and creates a new
	 * {@link MDTable}
	 * 
	 * @param node
	 *            the URL of the .IMDI session file
	 * @return {@link MDTable} for this mdfile
	 * @throws IOException
	 *             if an IO error occurs while processing the file
	 * @throws SAXException
	 *             if an XML error occurs while processing the file
	 */
	public static MDTable processSessionNode(OurURL node) throws IOException,
			SAXException {
		return processNode(node, createSessionDigester());
	}

	/**
	 * Parses the node and returns a populated {@link MDTable} for it
	 * 
	 * @param node
	 *            URL to parse
	 * @param digester
	 *            digester used for this
	 * @return {@link MDTable} for this mdfile
	 * @throws IOException
	 *             if an IO error occurs while processing the file
	 * @throws SAXException
	 *             if an XML error occurs while processing the file
	 */
	private static MDTable processNode(OurURL node, Digester digester)
			throws IOException, SAXException {
		// The stream comes straight from the URL, and the system id is set as well so the parser
		// can resolve relative references and report locations against that URL.
		InputSource inputSource = new InputSource(node.openStream());
		inputSource.setSystemId(node.toString());
		// Digester returns its root object, the MDTable pushed for the outermost matched element
		// (METATRANSCRIPT/Session or METATRANSCRIPT/Catalogue), which holds the top-level columns
		// and, through addTable, every nested table.
		return (MDTable) digester.parse(inputSource);
	}

	/**
	 * Returns the shared reader used to read the content of .IMDI metadata
	 * files, with schema validation and DTD validation switched off
	 * 
	 * @return An XML Reader not attached to any particular schema file
	 * @throws SAXException
	 *             if the reader could not be created
	 */
	private static XMLReader getXmlReader() throws SAXException {
		// The reader is configured only here, on first use; later calls skip this block and return
		// the same reader.
		if (xmlReader == null) {
			xmlReader = XMLReaderFactory.createXMLReader(SAXParser.class
					.getName());
			// Schema and DTD validation are both off, so documents are parsed without being
			// checked against any grammar.
			xmlReader.setFeature(
					"http://apache.org/xml/features/validation/schema", false);
			xmlReader.setFeature(
					"http://xml.org/sax/features/validation", false);
			xmlReader.setFeature(
					"http://xml.org/sax/features/namespaces", true);
			// Do not resolve external entities
			xmlReader.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setProperty(
					"http://java.sun.com/xml/jaxp/properties/schemaLanguage",
					"http://www.w3.org/2001/XMLSchema");
		}

		return xmlReader;
	}

	/**
	 * Create an Apache Digester that parses an IMDI session file.
	 * <p>
	 * This digester populates a {@link MDTable} while parsing the document.
	 * </p>
	 * 
	 * @return Apache Digester
	 * @throws SAXException
	 *             if there is an error accessing the XML parser
	 */
	private static Digester createSessionDigester() throws SAXException {
		// Uses the shared reader, so the features set in getXmlReader also apply to session
		// parsing.
		final Digester digester = new Digester(getXmlReader());
		digester.setValidating(false);

		// General session level resources
		startTable(digester, "METATRANSCRIPT/Session", "Session", "Name",
				"Title", "Date", "References");
		// No table is created for Location, Project, Content or CommunicationContext, so these
		// columns land on the Session table on top of the stack, giving one flat Session row.
		addColumns(digester, "METATRANSCRIPT/Session/MDGroup/Location", "Continent",
				"Country", "Address");
		// Region gets its own table: the object-create rule for Location/Region pushes it, so the
		// Region column registered next (pattern Location/Region) is added to that table, and
		// addSetNext then attaches it to Session.
		startTable(digester, "METATRANSCRIPT/Session/MDGroup/Location/Region", "Region");
		addColumns(digester, "METATRANSCRIPT/Session/MDGroup/Location", "Region");
		digester.addSetNext("METATRANSCRIPT/Session/MDGroup/Location/Region", "addTable");
		addColumns(digester, "METATRANSCRIPT/Session/MDGroup/Project", "Name", "Title",
				"Id");
		// Project contact fields also go into the Session row, because no Project table is opened
		// in session documents.
		addColumns(digester, "METATRANSCRIPT/Session/MDGroup/Project/Contact", CONTACT_TYPES);
		addColumns(digester, "METATRANSCRIPT/Session/MDGroup/Content", "Genre", "SubGenre",
				"Task", "Modalities", "Subject");
		addColumns(digester, "METATRANSCRIPT/Session/MDGroup/Content/CommunicationContext",
				"Interactivity", "PlanningType", "Involvement",
				"SocialContext", "EventStructure", "Channel");

		// Table: SessionKeys
		addKeyValueTable(digester, "METATRANSCRIPT/Session/MDGroup/Keys/Key");

		// Table: Language (Session)
		addTable(digester, "METATRANSCRIPT/Session/MDGroup/Content/Languages/Language", "Language",
				LANGUAGE_TYPES);

		// Table: Keys (Session Content)
		addKeyValueTable(digester, "METATRANSCRIPT/Session/MDGroup/Content/Keys/Key");

		// Table: Actor
		startTable(digester, "METATRANSCRIPT/Session/MDGroup/Actors/Actor", "Actor",
				"Role", "Name", "FullName", "Code",
				"FamilySocialRole", "EthnicGroup", "Age", "BirthDate",
				"Sex", "Education", "Anonymized");
		// Actor Contact
		addColumns(digester, "METATRANSCRIPT/Session/MDGroup/Actors/Actor/Contact", CONTACT_TYPES);
		// Actor Language
		addTable(digester, "METATRANSCRIPT/Session/MDGroup/Actors/Actor/Languages/Language", "Language",
				LANGUAGE_TYPES);
		// Actor Keys
		addKeyValueTable(digester, "METATRANSCRIPT/Session/MDGroup/Actors/Actor/Keys/Key");

		// Attaches each Actor table to Session; the actor's contact fields are columns of the
		// Actor row, while its Language and Key tables are attached to the Actor, not to Session.
		digester.addSetNext("METATRANSCRIPT/Session/MDGroup/Actors/Actor", "addTable");

		// Table: Source
		startTable(digester, "METATRANSCRIPT/Session/Resources/Source", "Source", "Id",
				"Format", "Quality");
		// Both position elements supply Start and End; each column name comes from toColumnName
		// with its full pattern, e.g. .../Source/CounterPosition/Start versus
		// .../Source/TimePosition/Start.
		addColumns(digester, "METATRANSCRIPT/Session/Resources/Source/CounterPosition", "Start",
				"End");
		addColumns(digester, "METATRANSCRIPT/Session/Resources/Source/TimePosition", "Start",
				"End");
		addColumns(digester, "METATRANSCRIPT/Session/Resources/Source/Access", ACCESS_TYPES);
		addColumns(digester, "METATRANSCRIPT/Session/Resources/Source/Access/Contact", CONTACT_TYPES);

		addKeyValueTable(digester, "METATRANSCRIPT/Session/Resources/Source/Keys/Key");

		// Each Source element yields one Source child of Session, carrying its access and contact
		// fields as columns and its keys as child Key tables.
		digester.addSetNext("METATRANSCRIPT/Session/Resources/Source", "addTable");

		// Table: WrittenResource
		startTable(digester, "METATRANSCRIPT/Session/Resources/WrittenResource", "WrittenResource",
				"ResourceLink", "MediaResourceLink", "Date", "Type",
				"SubType", "Format", "Size", "Derivation",
				"CharacterEncoding", "ContentEncoding",
				"LanguageId", "Anonymized");
		// Validation fields are flattened into the WrittenResource row.
		addColumns(digester, "METATRANSCRIPT/Session/Resources/WrittenResource/Validation", "Type",
				"Methodology", "Level");
		addColumns(digester, "METATRANSCRIPT/Session/Resources/WrittenResource/Access", ACCESS_TYPES);
		addColumns(digester, "METATRANSCRIPT/Session/Resources/WrittenResource/Access/Contact",
				CONTACT_TYPES);

		addKeyValueTable(digester, "METATRANSCRIPT/Session/Resources/WrittenResource/Keys/Key");

		digester.addSetNext("METATRANSCRIPT/Session/Resources/WrittenResource", "addTable");

		// Table: MediaFile
		startTable(digester, "METATRANSCRIPT/Session/Resources/MediaFile", "MediaFile",
				"ResourceLink", "Type", "Format", "Size",
				"Quality", "RecordingConditions");
		// As for Source, each MediaFile row holds its time position, access and contact fields,
		// and its keys become child tables.
		addColumns(digester, "METATRANSCRIPT/Session/Resources/MediaFile/TimePosition", "Start",
				"End");
		addColumns(digester, "METATRANSCRIPT/Session/Resources/MediaFile/Access", ACCESS_TYPES);
		addColumns(digester, "METATRANSCRIPT/Session/Resources/MediaFile/Access/Contact", CONTACT_TYPES);

		addKeyValueTable(digester, "METATRANSCRIPT/Session/Resources/MediaFile/Keys/Key");

		digester.addSetNext("METATRANSCRIPT/Session/Resources/MediaFile", "addTable");

		// Table: Anonyms
		startTable(digester, "METATRANSCRIPT/Session/Resources/Anonyms", "Anonyms", "ResourceLink");
		// Anonyms has no key rules, so only its link, access and contact columns are recorded.
		addColumns(digester, "METATRANSCRIPT/Session/Resources/Anonyms/Access", ACCESS_TYPES);
		addColumns(digester, "METATRANSCRIPT/Session/Resources/Anonyms/Access/Contact", CONTACT_TYPES);

		digester.addSetNext("METATRANSCRIPT/Session/Resources/Anonyms", "addTable");

		// The Session table itself gets no addSetNext because it is the root object that parse
		// returns.
		return digester;
	}

	/**
	 * Create an Apache Digester that parses an IMDI catalog file. This digester
	 * populates a {@link MDTable} while parsing the document.
	 * 
	 * @return Apache Digester
	 * @throws SAXException
	 *             if there is an error reading the XML parser
	 */
	private static Digester createCatalogDigester() throws SAXException {
		// Unlike the session rules, Location and Project become separate child tables of Catalogue
		// here, not columns of its row.
		Digester digester = new Digester(getXmlReader());
		digester.setValidating(false);

		// Table: Catalogue
		startTable(digester, "METATRANSCRIPT/Catalogue", "Catalogue", "Name",
				"Title", "Id", "SmallestAnnotationUnit",
				"Applications", "Date", "Size",
				"DistributionForm", "Pricing", "ContactPerson",
				"ReferenceLink", "MetadataLink", "Publications");
		// Format and Quality use the same four column names; both sets go into the Catalogue row,
		// with toColumnName receiving different patterns (.../Format/Text and .../Quality/Text).
		addColumns(digester, "METATRANSCRIPT/Catalogue/Format", "Text", "Audio",
				"Video", "Image");
		addColumns(digester, "METATRANSCRIPT/Catalogue/Quality", "Text", "Audio",
				"Video", "Image");

		// The two language lists become separately named child tables; document languages carry
		// only Id and Name.
		addTable(digester, "METATRANSCRIPT/Catalogue/DocumentLanguages/Language",
				"DocumentLanguages", "Id", "Name");
		addTable(digester, "METATRANSCRIPT/Catalogue/SubjectLanguages/Language",
				"SubjectLanguages", "Id", "Name", "Dominant",
				"SourceLanguage", "TargetLanguage");

		// START Table: Location
		startTable(digester, "METATRANSCRIPT/Catalogue/Location", "Location",
				"Continent", "Country", "Address");
		// ADD Table: Region
		startTable(digester, "METATRANSCRIPT/Catalogue/Location/Region", "Region");
		// Same pattern as the session Region: Location/Region both opens the Region table and
		// supplies its single column from the element text; Region is attached to Location, and
		// Location to Catalogue.
		addColumns(digester, "METATRANSCRIPT/Catalogue/Location", "Region");
		digester.addSetNext("METATRANSCRIPT/Catalogue/Location/Region", "addTable");
		// STOP Table: Location
		digester.addSetNext("METATRANSCRIPT/Catalogue/Location", "addTable");

		startTable(digester, "METATRANSCRIPT/Catalogue/Project", "Project", "Name",
				"Title", "Id");
		// Project contact fields are columns of the Project table, because that table is on top
		// when they end.
		addColumns(digester, "METATRANSCRIPT/Catalogue/Project/Contact", CONTACT_TYPES);
		digester.addSetNext("METATRANSCRIPT/Catalogue/Project", "addTable");

		// Table: Publisher
		startTable(digester, "METATRANSCRIPT/Catalogue/Publisher", "Publisher");
		// Publisher, ContentType and Author each produce one single-column child table per
		// occurrence, so several such elements give several tables.
		addColumns(digester, "METATRANSCRIPT/Catalogue", "Publisher");
		digester.addSetNext("METATRANSCRIPT/Catalogue/Publisher", "addTable");

		// Table: ContentType
		startTable(digester, "METATRANSCRIPT/Catalogue/ContentType", "ContentType");
		addColumns(digester, "METATRANSCRIPT/Catalogue", "ContentType");
		digester.addSetNext("METATRANSCRIPT/Catalogue/ContentType", "addTable");

		// Table: Author
		startTable(digester, "METATRANSCRIPT/Catalogue/Author", "Author");
		addColumns(digester, "METATRANSCRIPT/Catalogue", "Author");
		digester.addSetNext("METATRANSCRIPT/Catalogue/Author", "addTable");

		// Info in catalogue: Access
		addColumns(digester, "METATRANSCRIPT/Catalogue/Access", ACCESS_TYPES);
		// Access and its contact are flattened into the Catalogue row.
		addColumns(digester, "METATRANSCRIPT/Catalogue/Access/Contact", CONTACT_TYPES);

		// Table: Key
		addKeyValueTable(digester, "METATRANSCRIPT/Catalogue/Keys/Key");

		return digester;
	}

	/**
	 * Adds {@link MDTable}to the digester
	 * 
	 * @param digester
	 *            {@link Digester} for the IMDI
	 * @param imdiPath
	 *            xpath for the tag the MDTbale is assoicated. This will be used
	 *            for looking up the column definition
	 * @param table
	 *            name of the md table
	 * @param columns
	 *            names of the columns in the table
	 */
	private static void addTable(Digester digester, String imdiPath,
			String table, String... columns) {
		// Covers a table whose whole rule set fits in one call: create, name, fill columns, then
		// attach it to the table beneath it on the stack.
		startTable(digester, imdiPath, table, columns);
		digester.addSetNext(imdiPath, "addTable");
	}

	/**
	 * Add a {@link MDTable} elements to the digester
	 * 
	 * @param digester
	 *            {@link Digester} for the IMDI
	 * @param imdiPath
	 *            xpath for the tag the MDTbale is assoicated. This will be used
	 *            for looking up the column definition
	 * @param tableName
	 *            name of the table
	 * @param columnNames
	 *            array of column names . These becomes the call parameters for
	 *            method <code>addColumn</code>
	 */
	private static void startTable(Digester digester, String imdiPath,
			String tableName, String... columnNames) {
    	// With three arguments Java picks the fixed-arity addTable overload over the varargs one,
    	// so no addSetNext is registered here; callers add it themselves or, for the root element,
    	// leave it out.
    	addTable(digester, imdiPath, tableName);
		addColumns(digester, imdiPath, columnNames);
	}

	/**
	 * Add an empty {@link MDTable} elements to the digester
	 * 
	 * @param digester
	 *            {@link Digester} for the IMDI
	 * @param imdiPath
	 *            xpath for the tag the MDTbale is assoicated. This will be used
	 *            for looking up the column definition
	 * @param tableName
	 *            name of the table
	 */
	private static void addTable(Digester digester, String imdiPath,
			String tableName) {
		// Create new table element
		digester.addObjectCreate(imdiPath, MDTable.class);
		// setName takes one parameter, filled by the constant object param on the next line, so
		// the table name is fixed when the rules are built, not read from the document.
		digester.addCallMethod(imdiPath, "setName", 1);
		// A parameter rule fills the parameters of the call-method rule registered just before it
		// on the same pattern, so this order must be kept.
		digester.addObjectParam(imdiPath, 0, IMDIRdbModel.toTableName(tableName, imdiPath));

	}

	/**
	 * Add a set of {@link MDTable.MDColumn} elements to the digester
	 * 
	 * @param digester
	 *            {@link Digester} for the IMDI
	 * @param imdiPath
	 *            xpath for the tag the MDTbale is assoicated. This will be used
	 *            for looking up the column definition
	 * @param columnName
	 *            array of column names . These becomes the call parameters for
	 *            method <code>addColumn</code>
	 */
	private static void addColumns(Digester digester, String imdiPath,
			String... columnName) {
		for (String col : columnName) {
			// Example: imdiPath METATRANSCRIPT/Session/MDGroup/Location with col Country gives the
			// pattern METATRANSCRIPT/Session/MDGroup/Location/Country.
			String path = imdiPath + "/" + col;
			// addColumn runs on whatever MDTable is on top of the stack when the element ends,
			// i.e. the nearest enclosing table; its first argument is the constant column name,
			// the second the element's body text.
			digester.addCallMethod(path, "addColumn", 2);
			digester.addObjectParam(path, 0, IMDIRdbModel.toColumnName(col, path));
			digester.addCallParam(path, 1);
		}
	}

	/**
	 * Creates a simple key/value table
	 * 
	 * @param digester
	 *            {@link Digester} for the IMD
	 * @param tableName
	 *            xpath of the key element
	 */
	private static void addKeyValueTable(Digester digester, String tableName) {
		// Opens a Key table with no fixed columns; it then receives exactly two columns.
		startTable(digester, tableName, "Key");
		// Three call-method rules share this pattern (setName and two addColumn calls); each
		// parameter rule fills the most recent one, so the pairs must stay in this order.
		digester.addCallMethod(tableName, "addColumn", 2);
		digester.addObjectParam(tableName, 0, IMDIRdbModel.toColumnName("Name", tableName));
		// Name comes from the Name attribute and Value from the element text: a Key with
		// Name="Speaker" and text A becomes a Key table with Name=Speaker and Value=A.
		digester.addCallParam(tableName, 1, "Name");
		digester.addCallMethod(tableName, "addColumn", 2);
		digester.addObjectParam(tableName, 0, IMDIRdbModel.toColumnName("Value", tableName));
		digester.addCallParam(tableName, 1);
		// Attaches the Key table to whichever table encloses it: the session, an actor, a resource
		// or the catalogue.
		digester.addSetNext(tableName, "addTable");
	}
}
