/*
 * Checks that PushTransactionsHS appends one line per handle event to txns/queue under the given
 * directory and writes the last transaction id to txn_id. Each line holds an increasing id, an
 * action code (1 created, 3 updated, 2 deleted, 6 for all handles deleted, with / as the handle),
 * a number and the handle. A second instance opened with true carries on numbering from the ids
 * already in the queue.
 */
package nl.zendatix.corpusstructure;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class PushTransactionsHSTest {

    /**
     * Reads the whole queue file; the tests index its lines by position.
     */
    private static List<String> queue(File dir) throws Exception {
        return Files.readAllLines(new File(dir, "txns/queue").toPath());
    }

    @Test
    public void recordsLandInTheQueueDirectory() throws Exception {
        File dir = Files.createTempDirectory("txn").toFile();
        PushTransactionsHS push = new PushTransactionsHS(dir, false);
        push.handleCreated("11142/a1");
        push.handleUpdated("11142/a1");
        push.handleDeleted("11142/a1");
        push.deletedAllHandles();
        List<String> lines = queue(dir);
        assertEquals(4, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("1 1 \\d+ 11142/a1"));
        assertTrue(lines.get(1), lines.get(1).matches("2 3 \\d+ 11142/a1"));
        assertTrue(lines.get(2), lines.get(2).matches("3 2 \\d+ 11142/a1"));
        assertTrue(lines.get(3), lines.get(3).matches("4 6 \\d+ /"));
        assertEquals("4", new String(Files.readAllBytes(new File(dir, "txn_id").toPath())));
        push.sync();
        push.handleCreated("11142/a2");
        // Records still append after sync, continuing at id 5.
        assertTrue(queue(dir).get(4).startsWith("5 1 "));
        push.close();

        // a synced instance continues from the ids already in the queue
        PushTransactionsHS synced = new PushTransactionsHS(dir, true);
        synced.handleUpdated("11142/a2");
        assertTrue(queue(dir).get(5).startsWith("6 3 "));
        // sync after shutdown must not throw.
        synced.shutdown();
        synced.sync();
    }
}
