/*
 * Runs the IMDI metadata database tests against an HSQLDB file database in a fresh temporary
 * directory and against a local PostgreSQL. bootstrap() opens the database in bootstrap mode,
 * loads a session and a catalogue document, finishes the update and shuts down. The main test
 * reopens the database normally and checks table names, tab-separated dumps, query matches, a
 * corpus path filter through a hand-made CORPUSSTRUCTURE table, and a delete followed by a re-add.
 * It ends by running MakeIMDIQuery in a child JVM on the same database. The second test shows that
 * only one bootstrap may be open at a time and that the TMP tables are gone after finishUpdate.
 */
package nl.zendatix.imdidb;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import nl.zendatix.corpusstructure.Node;
import nl.zendatix.util.OurURL;

/** The IMDI metadata database on HSQLDB (a file database, so a second process can read it) and on PostgreSQL. */
@RunWith(Parameterized.class)
public class IMDIDBImplTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> databases() throws Exception {
        // Made once when the parameter rows are built, so both tests share the same HSQLDB files
        // for that row.
        File dir = Files.createTempDirectory("imdidb").toFile();
        return Arrays.asList(new Object[][] {
            { "jdbc:hsqldb:file:" + dir + "/imdi", "SA" },
            { "jdbc:postgresql://127.0.0.1:5432/test", "root" } });
    }

    private final String url;
    private final String user;

    public IMDIDBImplTest(String url, String user) {
        this.url = url;
        this.user = user;
    }

    /**
     * Resolves a test document under /imdi/ on the classpath.
     */
    static OurURL imdi(String name) throws Exception {
        return new OurURL(IMDIDBImplTest.class.getResource("/imdi/" + name));
    }

    private void bootstrap() throws Exception {
        IMDIDBImpl db = new IMDIDBImpl(url, true, user, "");
        assertTrue(db.getStatus());
        // The third argument is the tree path that matches later return. The third node, which
        // differs in its type fields, is refused with false.
        assertTrue(db.addIMDINode(new Node("MPI12#", 1, "text/x-imdi+xml", "s", "t"), imdi("session.imdi"), "MPI1#.MPI12#"));
        assertTrue(db.addIMDINode(new Node("MPI13#", 128, "text/x-imdi+xml", "c", "t"), imdi("catalogue.imdi"), "MPI1#.MPI13#"));
        assertFalse(db.addIMDINode(new Node("MPI14#", 2, "x", "c", "t"), imdi("catalogue.imdi"), "MPI1#"));
        db.finishUpdate();
        db.shutdown();
    }

    /**
     * Each match is a String[] whose first element is the node id; the assertions below read the
     * tree path at index 1 and a code at index 2.
     */
    private static String[] ids(List<?> matches) {
        return matches.stream().map(m -> ((String[]) m)[0]).toArray(String[]::new);
    }

    @Test
    public void bootstrapQueryDeleteAndUpdate() throws Exception {
        bootstrap();
        IMDIDBImpl db = new IMDIDBImpl(url, false, user, "");
        assertTrue(db.getStatus());
        List<String> tables = new java.util.ArrayList<String>();
        // Names are upper-cased because HSQLDB reports unquoted names in upper case and PostgreSQL
        // in lower case.
        for (Object t : db.getTableNames()) tables.add(((String) t).toUpperCase());
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("IMDIMD_SESSION", "IMDIMD_ACTOR", "IMDIMD_CATALOGUE")));
        // No staging table starting with TMP may survive finishUpdate.
        assertFalse(tables.toString(), tables.stream().anyMatch(t -> t.startsWith("TMP")));

        // dumpTable writes a header starting with # and then one tab-separated row per record,
        // with NULL for missing values. Node id 12 comes from MPI12#, and the age is stored as
        // years, for example 34.5.
        StringWriter w = new StringWriter();
        assertTrue(db.dumpTable("IMDIMD_Actor", w));
        String dump = w.toString().toUpperCase();
        assertTrue(dump, dump.startsWith("#NODEID\tID2\tROLE\t"));
        assertTrue(dump, dump.contains("12\t0\tSPEAKER\tANNA\tAN\t34.5"));
        assertTrue(dump, dump.contains("\tBERT\tBE\tNULL\t"));
        // An unknown table gives false instead of an exception.
        assertFalse(db.dumpTable("IMDIMD_NoSuchTable", new StringWriter()));
        w = new StringWriter();
        assertTrue(db.dumpTable("IMDIMD_WrittenResource", w));
        assertTrue(w.toString(), w.toString().contains("\n12\t2\thttp://corpus.example.org/market.pdf"));

        // Arguments are the query lines, a limit (-1 for none), an offset, and corpus path
        // prefixes (null for no filter); a trailing * is a wildcard.
        List<?> m = db.getDBMatches(new String[] { "Session.Name=market*" }, -1, 0, null);
        assertArrayEquals(new String[] { "MPI12#" }, ids(m));
        assertEquals("MPI1#.MPI12#", ((String[]) m.get(0))[1]);
        m = db.getDBMatches(new String[] { "Session.Actor(X).Name=Bert" }, 10, 0, null);
        assertEquals("BE", ((String[]) m.get(0))[2]);
        assertEquals(1, db.getDBMatches(new String[] { "Session.Content.Languages.Language(1).Name=frisian",
                "Session.Content.Keys.Key={\"Topic\",\"weath*\"}" }, -1, 0, null).size());
        // Limit 1 with offset 1 skips the only session, so nothing is returned.
        assertEquals(0, db.getDBMatches(new String[] { "Session.Name=*" }, 1, 1, null).size());
        assertEquals(1, db.getDBMatches(new String[] { "Catalogue.Name=dutch*" }, 1, 0, null).size());
        // Age conditions compare numerically: above 40 finds nobody, and between 30 and 35 finds
        // the 34.5 actor. The braces may be left out for a single condition.
        assertEquals(0, db.getDBMatches(new String[] { "Session.Actor(X).Age={>\"40\"}" }, -1, 0, null).size());
        assertEquals(1, db.getDBMatches(new String[] { "Session.Actor(X).Age={>\"30\" && <\"35\"}" }, -1, 0, null).size());
        assertEquals(1, db.getDBMatches(new String[] { "Session.Actor(X).Age=>\"30\"" }, -1, 0, null).size());
        assertEquals(1, db.getDBMatches(new String[] { "Session.Actor(X).Education=no_school" }, -1, 0, null).size());
        // An empty value would match empty or NULL, but all lines must hold, so nomatch leaves
        // nothing.
        assertEquals(0, db.getDBMatches(new String[] { "Session.Name=nomatch", "Session.Actor(X).Education=" }, -1, 0, null).size());

        // A minimal CORPUSSTRUCTURE table lets the path filter join on nodeid 12 and vpath.
        // Matching is by prefix, so MPI1# keeps the session and MPI2# drops it.
        Connection c = DriverManager.getConnection(url, user, "");
        try (Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS CORPUSSTRUCTURE");
            s.execute("CREATE TABLE CORPUSSTRUCTURE (nodeid INTEGER, vpath VARCHAR(255))");
            s.execute("INSERT INTO CORPUSSTRUCTURE VALUES (12, 'MPI1#.MPI12#')");
        }
        assertEquals(1, db.getDBMatches(new String[] { "Session.Name=*" }, -1, 0, Collections.singleton("MPI1#")).size());
        assertEquals(0, db.getDBMatches(new String[] { "Session.Name=*" }, -1, 0, Collections.singleton("MPI2#")).size());

        // Deleting the session removes only its rows; the catalogue still matches.
        assertTrue(db.deleteIMDINode("MPI12#"));
        assertEquals(0, db.getDBMatches(new String[] { "Session.Name=*" }, -1, 0, null).size());
        assertEquals(1, db.getDBMatches(new String[] { "Catalogue.Name=*" }, -1, 0, null).size());

        // update run on the same database
        assertTrue(db.addIMDINode(new Node("MPI12#", 1, "text/x-imdi+xml", "s", "t"), imdi("session.imdi"), "MPI1#.MPI12#"));
        db.finishUpdate();
        // After the re-add and finishUpdate, an empty prefix set returns the session again.
        assertArrayEquals(new String[] { "MPI12#" }, ids(db.getDBMatches(new String[] { "Session.Actor(X).Name=Anna" }, -1, 0, new HashSet<String>())));
        try (Statement s = c.createStatement()) {
            s.execute("DROP TABLE CORPUSSTRUCTURE");
        }
        c.close();
        // Shut down first so the child JVM can open the same file database.
        db.shutdown();

        // The child JVM gets the database URL, credentials and one query. It must exit with 0,
        // print the SQL it built, and then print each match as node id, tree path and code
        // separated by spaces.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), MakeIMDIQuery.class.getName(),
                url, "-user", user, "-passwd", "", "-q", "Session.Actor(X).Name=Anna").redirectErrorStream(true).start();
        String out = read(p.getInputStream());
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("MakeIMDIQuery: SQL statement=SELECT NODEID, TREEPATH, CODE FROM"));
        assertTrue(out, out.contains("\nMPI12# MPI1#.MPI12# AN \n"));
    }

    @Test
    public void secondBootstrapAtOnceIsRefused() throws Exception {
        // While one bootstrap is open, a second reports false from getStatus; opening in normal
        // mode meanwhile still works.
        IMDIDBImpl first = new IMDIDBImpl(url, true, user, "");
        IMDIDBImpl second = new IMDIDBImpl(url, true, user, "");
        assertTrue(first.getStatus());
        assertFalse(second.getStatus());
        second.close();
        new IMDIDBImpl(url, false, user, "").close();
        assertTrue(first.addIMDINode(new Node("MPI12#", 1, "text/x-imdi+xml", "s", "t"), imdi("session.imdi"), "MPI1#.MPI12#"));
        first.finishUpdate();
        // After finishUpdate the TMP staging table cannot be dumped.
        assertFalse(first.dumpTable("TMPIMDIMD_Session", new StringWriter()));
        first.shutdown();
        // Once the first bootstrap has shut down, a new bootstrap succeeds.
        IMDIDBImpl again = new IMDIDBImpl(url, true, user, "");
        assertTrue(again.getStatus());
        again.finishUpdate();
        again.shutdown();
    }

    /**
     * Reads a child process stream to its end using the default charset; IMDIQueryRulesTest reuses
     * it.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toString();
    }
}
