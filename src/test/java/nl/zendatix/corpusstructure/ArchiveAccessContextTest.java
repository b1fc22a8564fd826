/*
 * Exercises ArchiveAccessContext and NodeIdUtils through their public methods alone. It loads
 * roots from a classpath property file and from a temporary file, and moves URIs between the Unix
 * file, UNC file and HTTP access contexts. It also classifies URIs by context, merges and parses
 * URI strings, and converts node ids, handles and PIDs into one another. The loaded() helper is
 * the common starting point, and the URL assertions depend on the roots that aac.props defines.
 * ARCHIVE_NAME is set as a system property only inside try and is cleared in finally, so it cannot
 * reach other tests in the same JVM.
 */
package nl.zendatix.corpusstructure;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URI;

import org.junit.Test;

import nl.zendatix.util.OurURL;

public class ArchiveAccessContextTest {
    /**
     * HTTP root that aac.props is expected to configure; expected URIs are built by appending
     * relative paths to it.
     */
    static final String HTTP = "http://corpus.example.org/corpora/";

    /**
     * Fresh context loaded from the aac.props resource; the test fails at once if loading returns
     * false, so no later assertion runs against empty roots.
     */
    private static ArchiveAccessContext loaded() {
        ArchiveAccessContext aac = new ArchiveAccessContext();
        assertTrue(aac.loadPropertyFile("aac.props"));
        return aac;
    }

    @Test
    public void rootsComeFromPropertyFilesWithSystemDefaultsAndInvalidRootsIgnored() throws Exception {
        // The archive name is read from this system property when it is present, as the
        // sys-archive assertion below shows.
        System.setProperty("ARCHIVE_NAME", "sys-archive");
        try {
            ArchiveAccessContext aac = loaded();
            assertEquals("file:/data/corpora/", aac.getRoot(ArchiveAccessContext.FILE_UX_URL));
            assertEquals("11142", aac.getHandlePrefix());
            assertEquals("sys-archive", aac.getArchiveName());
            // A second property file is loaded over the first: the unusable root nowhere:/x is
            // ignored, so the Unix root keeps its earlier value, HANDLE_PREFIX is overridden to
            // 999, and the HTTP root, absent from this file, survives.
            File f = File.createTempFile("roots", ".props");
            try (FileWriter w = new FileWriter(f)) {
                w.write("UNIX_ARCHIVE_ROOT=nowhere:/x\nHANDLE_PREFIX=999\n");
            }
            assertTrue(aac.loadPropertyFile(f.getPath()));
            assertEquals("file:/data/corpora/", aac.getRoot(ArchiveAccessContext.FILE_UX_URL));
            assertEquals("999", aac.getHandlePrefix());
            assertEquals(HTTP, aac.getRoot(ArchiveAccessContext.HTTP_URL));
        } finally {
            System.clearProperty("ARCHIVE_NAME");
        }
        // A missing file makes loadPropertyFile return false instead of throwing.
        assertFalse(new ArchiveAccessContext().loadPropertyFile("no-such.props"));
        ArchiveAccessContext defaults = new ArchiveAccessContext();
        // An empty Properties object leaves HTTP at its built-in default and the handle prefix
        // unset (null).
        defaults.setAacPropertiesFile(new java.util.Properties());
        assertEquals("http://HTTP_DEFAULT/", defaults.getRoot(ArchiveAccessContext.HTTP_URL));
        assertNull(defaults.getHandlePrefix());
    }

    @Test
    public void urlsMoveBetweenAccessContexts() throws Exception {
        ArchiveAccessContext aac = loaded();
        URI table = aac.uriToTableContext(aac.stringToURI("file:///data/corpora/a/b c.imdi"), ArchiveAccessContext.FILE_UX_URL);
        assertEquals(new URI(HTTP + "a/b%20c.imdi"), table);
        // uriInContext goes the other way, from the HTTP table form back to the Unix root.
        assertEquals(new URI("file:/data/corpora/a/b%20c.imdi"), aac.uriInContext(table.toString(), ArchiveAccessContext.FILE_UX_URL));
        assertEquals(new URI(HTTP + "a/b%20c.imdi"), aac.inTableContext(new URI("file:/data/corpora/a/b%20c.imdi")));
        // A URI already in the HTTP context comes back equal.
        assertEquals(table, aac.uriToTableContext(table, ArchiveAccessContext.HTTP_URL));
        URI unc = aac.uriInContext(table.toString(), ArchiveAccessContext.FILE_UNC_URL);
        assertEquals(new URI("file://srv/share/a/b%20c.imdi"), unc);
        assertEquals(table, aac.inTableContext(unc));
        // A relative URI matches no root, so both translations yield null.
        assertNull(aac.uriToTableContext(new URI("a/b"), ArchiveAccessContext.HTTP_URL));
        assertNull(aac.inTableContext(new URI("a/b")));
        // A URL under the HTTP root that carries a servlet path and a query string is returned
        // unchanged instead of being mapped onto the file root.
        assertEquals(new URI(HTTP + "ds/TranslationService?x=1"),
                aac.uriInContext(HTTP + "ds/TranslationService?x=1", ArchiveAccessContext.FILE_UX_URL));

        // hdl: URIs and https URLs outside the roots report NO_TRANSLATION; file and HTTP URLs
        // under a root report that root's context; an ftp URL gets -1.
        assertEquals(ArchiveAccessContext.NO_TRANSLATION, aac.getAccessContextFromURI("hdl:11142/x"));
        assertEquals(ArchiveAccessContext.FILE_UNC_URL, aac.getAccessContextFromURI("file://srv/share/a.imdi"));
        assertEquals(ArchiveAccessContext.FILE_UX_URL, aac.getAccessContextFromURI("file:///data/corpora/a.imdi"));
        assertEquals(ArchiveAccessContext.HTTP_URL, aac.getAccessContextFromURI(HTTP + "a.imdi"));
        assertEquals(ArchiveAccessContext.NO_TRANSLATION, aac.getAccessContextFromURI("https://elsewhere.org/a"));
        assertEquals(-1, aac.getAccessContextFromURI("ftp://elsewhere.org/a"));

        // mergeURI resolves the second string against the first, like a relative reference: an
        // empty second string gives the base back, and an absolute hdl: URI replaces it.
        assertEquals(new URI(HTTP + "a/sub/x.imdi"), aac.mergeURI(HTTP + "a/s.imdi", "sub/x.imdi"));
        assertEquals(new URI(HTTP + "a/s.imdi"), aac.mergeURI(HTTP + "a/s.imdi", ""));
        assertEquals(new URI("hdl:11142/x"), aac.mergeURI(HTTP, "hdl:11142/x"));
        // An already escaped %25 is kept as it is, not escaped a second time.
        assertEquals(new URI("http://other.org/x%25y"), aac.stringToURI("http://other.org/x%25y"));

        assertNull(aac.toClassicURL(null, false, null));
        assertEquals(new OurURL("file:/x/y"), aac.toClassicURL("file:/x/y", false, null));
        assertEquals(new OurURL("http://hdl.example.org/11142/x"), aac.toClassicURL("hdl://11142/x", false, null));
        try {
            aac.toClassicURL("hdl:11142/x", true, null);
            fail("resolved without a resolver");
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void nodeIdsAndHandlesConvertBothWays() {
        // Node ids have the form MPI<n>#, and a handle is the prefix, a slash and the node id.
        // handleToNodeId yields null when the prefix differs or when the suffix is not a node id.
        assertEquals("MPI42#", NodeIdUtils.TONODEID(42));
        assertEquals(42, NodeIdUtils.TOINT("MPI42#"));
        assertTrue(NodeIdUtils.isNodeId("MPI42#"));
        assertFalse(NodeIdUtils.isNodeId("11142/MPI42#"));
        assertEquals("11142/MPI42#", NodeIdUtils.nodeIdToHandle("MPI42#", "11142"));
        assertEquals("11142/MPI42#", NodeIdUtils.nodeToHandle(42, "11142"));
        assertEquals("MPI42#", NodeIdUtils.handleToNodeId("11142/MPI42#", "11142"));
        assertNull(NodeIdUtils.handleToNodeId("999/MPI42#", "11142"));
        assertNull(NodeIdUtils.handleToNodeId("11142/00-42", "11142"));
        assertEquals("11142", NodeIdUtils.handleToPrefix("11142/MPI42#"));
        // formatPIDForStorage puts hdl: and the given prefix in front of a bare PID. It keeps a
        // PID's own prefix, trimming the leading space and the slash after hdl:.
        assertEquals("hdl:11142/00-7", NodeIdUtils.formatPIDForStorage("00-7", "11142"));
        assertEquals("hdl:1839/00-7", NodeIdUtils.formatPIDForStorage(" hdl:/1839/00-7", "11142"));
        // Comparison ignores letter case and treats a bare PID as equal to its hdl: form under
        // 11142, while PIDs under different prefixes are unequal.
        assertTrue(NodeIdUtils.arePIDsEqual("00-AB", "hdl:11142/00-ab"));
        assertFalse(NodeIdUtils.arePIDsEqual("hdl:1839/00-ab", "hdl:11142/00-ab"));
        // TOINT accepts only a bare node id; a full handle raises IllegalArgumentException.
        try {
            NodeIdUtils.TOINT("11142/MPI42#");
            fail("handle taken as node id");
        } catch (IllegalArgumentException expected) {
        }
    }
}
