/*
 * Parses IMDI test files from the classpath with one IMDIContentHandler and checks what it
 * reports. The checks cover type, name, title and URID, links resolved against the parsed file,
 * and the file's size and modification time. The same handler is reused for a second file after
 * clearLists, and a malformed file must end in a SAXException.
 */
package nl.zendatix.bcarchive.spider;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.xml.sax.SAXException;

import nl.zendatix.util.OurURL;

public class IMDIContentHandlerTest {

    /**
     * Loads a file from the /imdi/ folder on the test classpath.
     */
    static OurURL imdi(String name) throws Exception {
        return new OurURL(IMDIContentHandlerTest.class.getResource("/imdi/" + name));
    }

    @Test
    public void parsesCorpusAndSessionFiles() throws Exception {
        IMDIContentHandler h = new IMDIContentHandler();
        OurURL corpus = imdi("corpus.imdi");
        h.parse(corpus);
        assertEquals("Corpus", h.getImdiType());
        assertEquals("dutch-corpus", h.getName());
        assertEquals("Dutch corpus", h.getTitle());
        assertEquals("hdl:1839/00-0000-0000-0000-0001-1", h.getURID());
        assertTrue(h.getCatalogueLink().getURL().sameFile(imdi("catalogue.imdi")));
        assertEquals("hdl:1839/00-0000-0000-0000-0003-1", h.getCatalogueLink().getURID());
        List<IMDINode> links = h.getCorpusLinks();
        assertEquals(2, links.size());
        assertTrue(links.get(0).getURL().sameFile(imdi("session.imdi")));
        assertEquals("hdl:1839/00-0000-0000-0000-0002-1", links.get(0).getURID());
        // A link whose name contains a space is resolved under sub/, and its string form keeps the
        // raw space.
        assertTrue(links.get(1).getURL().toString().endsWith("/imdi/sub/other session.imdi"));
        // getPath of the resource URL serves as the local file path for comparing size and
        // modification time.
        File f = new File(corpus.getPath());
        assertEquals(f.length(), h.getFileSize());
        assertEquals(f.lastModified(), h.getLastModified());

        // Empties the lists filled by the corpus parse, so the session checks see only the
        // session's own links.
        h.clearLists();
        h.parse(imdi("session.imdi"));
        assertEquals("Session", h.getImdiType());
        assertEquals("market-talk", h.getName());
        assertEquals("Talk at the market", h.getTitle());
        assertEquals("hdl:1839/00-0000-0000-0000-0002-1", h.getURID());
        assertNull(h.getCatalogueLink());
        assertTrue(h.getCorpusLinks().isEmpty());
        IMDINode media = h.getMediaNodes().get(0);
        // The media URL is resolved against the session file and compared through OurURL.equals,
        // that is, as strings.
        assertEquals(new OurURL(imdi("session.imdi"), "media/market.wav"), media.getURL());
        assertEquals("audio/x-wav", media.getFormat());
        assertEquals("Session.MediaFile(1)", media.getPath());
        assertEquals("hdl:1839/00-0000-0000-0000-0006-1", media.getURID());
        assertEquals("text/x-eaf+xml", h.getWrittenNodes().get(0).getFormat());
        // A written resource without a URID reports null.
        assertNull(h.getWrittenNodes().get(0).getURID());
        assertTrue(h.getLexiconNodes().get(0).getURL().toString().endsWith("/imdi/lexicon/words.xml"));
        assertEquals("hdl:1839/00-0000-0000-0000-0005-1", h.getInfoNodes().get(0).getURID());
        assertEquals(1, h.getMediaNodes().size());
    }

    @Test(expected = SAXException.class)
    public void malformedFileEndsInSAXException() throws Exception {
        new IMDIContentHandler().parse(imdi("broken.imdi"));
    }
}
