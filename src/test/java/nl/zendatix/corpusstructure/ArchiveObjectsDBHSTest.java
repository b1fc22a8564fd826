/*
 * Runs the same archive-object store tests against an in-memory HSQLDB and a local PostgreSQL, one
 * parameter row each. Before every test the HANDLES and NAS tables are dropped and rebuilt from
 * that database's schema script. Then 11142 is registered in NAS and a JDBC writer is opened with
 * the roots from roots(); after each test the writer is closed. The tests create objects and read
 * them back by id, URL, URI, PID and checksum, then update, move and delete them, and check
 * refused writes and unknown ids. Last, a handle-server style configuration file points a node-id
 * reader at the same rows.
 */
package nl.zendatix.corpusstructure;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

import net.handle.util.StreamTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import nl.zendatix.bcarchive.spider.IMDINode;
import nl.zendatix.util.OurURL;

/** Archive objects in the SQL handle store, through the JDBC constructor, on HSQLDB and PostgreSQL. */
@RunWith(Parameterized.class)
public class ArchiveObjectsDBHSTest {
    /**
     * HTTP and Unix file roots handed to the writer; an object stored under one root is read back
     * under the other by swapping the root prefix.
     */
    static final String HTTP = "http://corpus.example.org/corpora/";
    static final String UX = "file:/data/corpora/";

    /**
     * Each row holds the JDBC URL, the user and a schema name. The schema name picks the
     * /sql/handles-<schema>.sql resource, the JDBC driver for the reader config and the expected
     * results of getNewArchiveObjectsSince.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> databases() {
        return Arrays.asList(new Object[][] {
            { "jdbc:hsqldb:mem:handles", "SA", "hsqldb" },
            { "jdbc:postgresql://127.0.0.1:5432/test", "root", "postgresql" } });
    }

    private final String url, user, schema;
    private ArchiveObjectsDBWriteImplHS ao;

    public ArchiveObjectsDBHSTest(String url, String user, String schema) {
        this.url = url;
        this.user = user;
        this.schema = schema;
    }

    /**
     * Roots are set by hand rather than from a file, with no UNC root. The prefix argument decides
     * which handles the writer may create; roots("55555") later makes it read-only because only
     * 11142 is in NAS.
     */
    static ArchiveAccessContext roots(String prefix) throws Exception {
        ArchiveAccessContext aac = new ArchiveAccessContext();
        aac.updateRoot(ArchiveAccessContext.FILE_UX_URL, UX);
        aac.updateRoot(ArchiveAccessContext.FILE_UNC_URL, null);
        aac.updateRoot(ArchiveAccessContext.HTTP_URL, HTTP);
        aac.updateRoot(ArchiveAccessContext.HANDLE_HOST, "auto");
        aac.updateRoot(ArchiveAccessContext.HANDLE_PREFIX, prefix);
        return aac;
    }

    @Before
    public void createStore() throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS HANDLES");
            s.execute("DROP TABLE IF EXISTS NAS");
            // The \A delimiter makes the scanner return the whole resource in one token. It is
            // then split on semicolons and blank pieces are skipped, so no statement in the script
            // may contain a semicolon of its own.
            String sql = new Scanner(getClass().getResourceAsStream("/sql/handles-" + schema + ".sql")).useDelimiter("\\A").next();
            for (String st : sql.split(";")) if (!st.trim().isEmpty()) s.execute(st);
            // canWrite below is true only because this row matches the 11142 prefix given to
            // roots().
            s.execute("INSERT INTO NAS VALUES ('0.NA/11142')");
        }
        ao = new ArchiveObjectsDBWriteImplHS(url, user, "", null);
        ao.setArchiveRoots(roots("11142"));
        assertTrue(ao.canWrite());
    }

    @After
    public void close() {
        ao.close();
    }

    static Timestamp t(String s) {
        return Timestamp.valueOf(s);
    }

    @Test
    public void createAndLookUp() throws Exception {
        // Read access comes from the comma-separated third argument: bert passes and carl does
        // not.
        AccessInfo ai = new AccessInfo("creator", "owner", "anna, bert", "owner");
        // With an explicit handle newArchiveObject returns that handle, while the overloads
        // without one generate 11142/MPI<n>#. A PID may be bare (PID-3 is found as
        // hdl:11142/PID-3) or carry its own prefix, and a trailing Path is recorded as the local
        // path.
        assertEquals("11142/a1", ao.newArchiveObject("11142/a1", new URI(HTTP + "c/s1.imdi"), t("2020-01-02 03:04:05.0"),
                true, 100, t("2019-12-31 00:00:00.0"), ai, "abc123"));
        ao.newArchiveObject("11142/a2", new URI(HTTP + "c/s2.imdi"), "hdl:1839/PID-2", t("2021-01-01 00:00:00.0"),
                false, 0, null, null, "abc123");
        ao.newArchiveObject("11142/a3", new URI(HTTP + "c/s3.wav"), "PID-3", t("2021-01-01 00:00:00.0"),
                true, 5, null, null, null, Paths.get("/data/corpora/c/s3.wav"));
        String gen = ao.newArchiveObject(new URI(HTTP + "c/s4.eaf"), "hdl:1839/PID-4", t("2022-06-01 00:00:00.0"),
                true, 7, null, null, Paths.get("/tmp/s4.eaf"));
        String gen2 = ao.newArchiveObject(new URI(UX.replace("file:", "file://") + "c/s5.txt"), t("2022-06-01 00:00:00.0"),
                false, 1, null, null);
        assertTrue(gen, gen.matches("11142/MPI\\d+#"));
        // A second object at a URL that is already stored gets no handle: the call returns null.
        assertNull(ao.newArchiveObject(new URI(HTTP + "c/s4.eaf"), null, t("2022-06-01 00:00:00.0"), true, 7, null, null));

        // One stored HTTP URI is handed out in either context by swapping the root.
        assertEquals(new OurURL(UX + "c/s1.imdi"), ao.getObjectURL("11142/a1", ArchiveAccessContext.FILE_UX_URL));
        assertEquals(new OurURL(HTTP + "c/s1.imdi"), ao.getObjectURL("11142/a1", ArchiveAccessContext.HTTP_URL));
        assertEquals(new URI(UX + "c/s5.txt"), ao.getObjectURI(gen2));
        assertEquals("11142/a1", ao.getObjectId(new OurURL(UX + "c/s1.imdi")));
        assertEquals("11142/a2", ao.getObjectId(new URI(HTTP + "c/s2.imdi")));
        assertEquals("11142/a3", ao.getObjectForPID("hdl:11142/PID-3"));
        assertEquals(gen, ao.getObjectForPID("hdl:1839/PID-4"));
        assertEquals(new OurURL(HTTP + "c/s2.imdi"), ao.getObjectURLForPid("11142/a2"));
        // Both objects created with checksum abc123 are found; a checksum with no match returns
        // null rather than an empty array.
        assertArrayEquals(new String[] { "11142/a1", "11142/a2" }, ao.getObjectsByChecksum("abc123"));
        assertNull(ao.getObjectsByChecksum("ABC"));
        assertEquals(t("2020-01-02 03:04:05.0"), ao.getObjectTimestamp("11142/a1"));
        assertEquals(t("2019-12-31 00:00:00.0"), ao.getObjectFileTime("11142/a1"));
        assertNull(ao.getObjectFileTime("11142/a2"));
        assertEquals(100, ao.getObjectSize("11142/a1"));
        // a2 was created with the flag false and with null access info, so it reports not
        // accessible, not on site, and grants bert no read access.
        assertFalse(ao.isAccessible("11142/a2"));
        assertEquals("abc123", ao.getObjectChecksum("11142/a1"));
        assertEquals("hdl:1839/PID-2", ao.getObjectPID("11142/a2"));
        assertEquals("owner", ao.getObjectAccessInfo("11142/a1").getOwner());
        assertTrue(ao.hasReadAccess("11142/a1", "bert"));
        assertFalse(ao.hasReadAccess("11142/a1", "carl"));
        assertFalse(ao.hasReadAccess("11142/a2", "bert"));
        assertTrue(ao.isOnSite("11142/a1"));
        assertFalse(ao.isOnSite("11142/a2"));
        // Only objects created with a Path have a local path; the others give null.
        assertEquals(Paths.get("/data/corpora/c/s3.wav"), ao.getLocalObjectPath("11142/a3"));
        assertNull(ao.getLocalObjectPath("11142/a1"));

        // On PostgreSQL the first call lists everything stamped after the given time: a2, a3 and
        // both generated objects. With the first flag set, only a3 and gen are kept. The last
        // call, with the other two flags set, returns s1's HTTP URL instead of ids. The HSQLDB
        // store returns null.
        String[] since = ao.getNewArchiveObjectsSince(t("2020-06-01 00:00:00.0"), false, false, false);
        if (schema.equals("postgresql")) {
            assertEquals(new java.util.TreeSet<String>(Arrays.asList("11142/a2", "11142/a3", gen, gen2)), new java.util.TreeSet<String>(Arrays.asList(since)));
            assertEquals(new java.util.TreeSet<String>(Arrays.asList("11142/a3", gen)), new java.util.TreeSet<String>(Arrays.asList(ao.getNewArchiveObjectsSince(t("2020-06-01 00:00:00.0"), true, false, false))));
            assertArrayEquals(new String[] { HTTP + "c/s1.imdi" }, ao.getNewArchiveObjectsSince(t("2019-06-01 00:00:00.0"), false, true, true));
        } else {
            assertNull(since);
        }
    }

    @Test
    public void updateMoveAndDelete() throws Exception {
        ao.newArchiveObject("11142/a1", new URI(HTTP + "c/s1.imdi"), t("2020-01-02 03:04:05.0"),
                true, 100, null, new AccessInfo("creator", "owner", null, null), "abc123");
        // Size and file time are replaced together.
        ao.setArchiveObjectFileInfo("11142/a1", 200, t("2020-02-02 00:00:00.0"));
        assertEquals(200, ao.getObjectSize("11142/a1"));
        assertEquals(t("2020-02-02 00:00:00.0"), ao.getObjectFileTime("11142/a1"));
        // A PID can be set once, and a different PID is then refused with false. The same PID in
        // other letter case is accepted, and lookups by that spelling succeed.
        assertTrue(ao.setArchiveObjectPid("11142/a1", "hdl:11142/P1"));
        assertFalse(ao.setArchiveObjectPid("11142/a1", "hdl:11142/P2"));
        assertTrue(ao.setArchiveObjectPid("11142/a1", "HDL:11142/p1"));
        assertEquals("11142/a1", ao.getObjectForPID("HDL:11142/p1"));
        // The crawl time is what getObjectTimestamp reports afterwards.
        ao.setObjectCrawlTime("11142/a1", t("2023-03-03 00:00:00.0"));
        assertEquals(t("2023-03-03 00:00:00.0"), ao.getObjectTimestamp("11142/a1"));
        // Access info is replaced as a whole, so the creator becomes null; the reader everybody
        // grants read access to any user.
        ao.setObjectAccessInfo("11142/a1", new AccessInfo(null, "olga", "everybody", null));
        assertNull(ao.getObjectAccessInfo("11142/a1").getCreator());
        assertTrue(ao.hasReadAccess("11142/a1", "anyone"));
        ao.setObjectChecksum("11142/a1", "ff00");
        assertArrayEquals(new String[] { "11142/a1" }, ao.getObjectsByChecksum("ff00"));
        ao.setObjectLocalPath("11142/a1", Paths.get("/srv/s1.imdi"));
        assertEquals(Paths.get("/srv/s1.imdi"), ao.getLocalObjectPath("11142/a1"));
        // Moving rewrites only the URL: the old URL no longer resolves, the new one resolves in
        // the file context, and the size stays 200.
        assertTrue(ao.moveArchiveObject("11142/a1", new URI(HTTP + "d/moved.imdi")));
        assertNull(ao.getObjectId(new URI(HTTP + "c/s1.imdi")));
        assertEquals("11142/a1", ao.getObjectId(new OurURL(UX + "d/moved.imdi")));
        assertEquals(200, ao.getObjectSize("11142/a1"));

        // Delete returns true once and then false; after it, lookups throw UnknownNodeException.
        assertTrue(ao.deleteArchiveObject("11142/a1"));
        assertFalse(ao.deleteArchiveObject("11142/a1"));
        try {
            ao.getObjectURI("11142/a1");
            fail("deleted object still found");
        } catch (UnknownNodeException expected) {
        }
    }

    @Test
    public void refusedWritesAndUnknownIds() throws Exception {
        try {
            // Creating a handle outside the writer's prefix, or one that already exists, throws
            // UpdateInProgressException instead of returning null.
            ao.newArchiveObject("999/x", new URI(HTTP + "x"), t("2020-01-01 00:00:00.0"), true, 1, null, null, null);
            fail("handle outside the prefix created");
        } catch (UpdateInProgressException expected) {
        }
        ao.newArchiveObject("11142/a1", new URI(HTTP + "x"), t("2020-01-01 00:00:00.0"), true, 1, null, null, null);
        try {
            ao.newArchiveObject("11142/a1", new URI(HTTP + "y"), t("2020-01-01 00:00:00.0"), true, 1, null, null, null);
            fail("existing handle created again");
        } catch (UpdateInProgressException expected) {
        }
        try {
            // Reads of an unknown id, with or without a prefix, throw UnknownNodeException.
            ao.getObjectSize("11142/none");
            fail("unknown id answered");
        } catch (UnknownNodeException expected) {
        }
        try {
            ao.getObjectSize("no-handle");
            fail("id without prefix answered");
        } catch (UnknownNodeException expected) {
        }
        // With a prefix that is not in NAS the writer becomes read-only: delete returns false and
        // setters throw UpdateInProgressException.
        ao.setArchiveRoots(roots("55555"));
        assertFalse(ao.canWrite());
        assertFalse(ao.deleteArchiveObject("11142/a1"));
        try {
            ao.setObjectChecksum("11142/a1", "00");
            fail("write with a prefix that is not homed here");
        } catch (UpdateInProgressException expected) {
        }
        // An unknown PID gives null, not an exception.
        assertNull(ao.getObjectForPID("x"));
    }

    @Test
    public void translatedReaderResolvesNodeIdsAndFetchURL() throws Exception {
        // Stored under a handle whose suffix is a node id, so the reader below can answer with
        // MPI7#.
        ao.newArchiveObject("11142/MPI7#", new URI(HTTP + "c/s7.imdi"), "hdl:11142/00-7", t("2020-01-01 00:00:00.0"),
                true, 1, null, null, null);
        // Writes config.dct in a temporary directory, nesting server_config, then sql_settings,
        // then the JDBC keys, so the reader opens the same database read-only.
        File dir = Files.createTempDirectory("hs").toFile();
        StreamTable sql = new StreamTable();
        sql.put("sql_url", url);
        sql.put("sql_driver", schema.equals("hsqldb") ? "org.hsqldb.jdbcDriver" : "org.postgresql.Driver");
        sql.put("sql_login", user);
        sql.put("sql_passwd", "");
        sql.put("sql_read_only", "yes");
        StreamTable server = new StreamTable();
        server.put("storage_type", "sql");
        server.put("sql_settings", sql);
        StreamTable config = new StreamTable();
        config.put("server_config", server);
        config.writeToFile(new File(dir, "config.dct"));

        // This reader answers with node ids: the PID lookup returns MPI7#, and MPI7# is accepted
        // back as an id.
        ArchiveObjectsDBImplHS reader = new ArchiveObjectsDBImplHS(dir.getPath(), true);
        assertTrue(reader.getStatus());
        assertEquals("MPI7#", reader.getObjectForPID("hdl:11142/00-7"));
        assertEquals(new OurURL(UX + "c/s7.imdi"), reader.getObjectURL("MPI7#", ArchiveAccessContext.FILE_UX_URL));
        ArchiveAccessContext aac = reader.getArchiveRoots();
        OurURL local = new OurURL(UX + "c/s7.imdi");
        // fetchURL picks a node's URL in the requested context. With no URL, the PID is looked up,
        // a bare 00-7 counting as under 11142. A URL already in the requested context is returned
        // as the same object. Otherwise, or when the node's URL differs from the stored one, the
        // URL stored for the PID wins. An unknown PID or a null PID leaves the node's own URL.
        assertEquals(new OurURL(HTTP + "c/s7.imdi"), aac.fetchURL(new IMDINode(null, "Corpus", "x", "00-7"), ArchiveAccessContext.HTTP_URL, reader));
        assertSame(local, aac.fetchURL(new IMDINode(local, "Corpus", "x", "hdl:11142/00-7"), ArchiveAccessContext.FILE_UX_URL, reader));
        assertEquals(new OurURL(HTTP + "c/s7.imdi"), aac.fetchURL(new IMDINode(local, "Corpus", "x", "00-7"), ArchiveAccessContext.HTTP_URL, reader));
        OurURL other = new OurURL(HTTP + "elsewhere.imdi");
        assertEquals(new OurURL(HTTP + "c/s7.imdi"), aac.fetchURL(new IMDINode(other, "Corpus", "x", "00-7"), ArchiveAccessContext.HTTP_URL, reader));
        assertSame(other, aac.fetchURL(new IMDINode(other, "Corpus", "x", "00-8"), ArchiveAccessContext.HTTP_URL, reader));
        assertSame(other, aac.fetchURL(new IMDINode(other, "Corpus", "x", null), ArchiveAccessContext.HTTP_URL, reader));
        // With a reader given, toClassicURL resolves the hdl:/ form of a node-id handle to its
        // stored HTTP URL.
        assertEquals(new OurURL(HTTP + "c/s7.imdi"), aac.toClassicURL("hdl:/11142/MPI7#", false, reader));
        reader.close();
    }
}
