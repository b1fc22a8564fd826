/*
 * Stand-in for the handle server's transaction queue: a small working replacement, written from
 * its callers in this project. Transactions are lines "id action date handle" in the file
 * "queue" inside the given directory.
 */
package net.handle.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.handle.hdllib.HandleValue;
import net.handle.hdllib.Transaction;
import net.handle.hdllib.TransactionQueueInterface;
import net.handle.hdllib.TransactionQueueListener;
import net.handle.hdllib.TransactionScannerInterface;
import net.handle.hdllib.Util;

/**
 * Appends one text line per transaction and rereads the whole file on every query, so the last id
 * and first date follow file order. Values are not written, so transactions read back carry none.
 * A scanner works on a snapshot, and deleteUntilDate re-adds every kept transaction through
 * addTransaction, which notifies the listeners again.
 */
public class TransactionQueue implements TransactionQueueInterface {
    private final File queueFile;
    private final List<TransactionQueueListener> listeners = new ArrayList<TransactionQueueListener>();

    public TransactionQueue(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        queueFile = new File(dir, "queue");
        if (!queueFile.exists()) queueFile.createNewFile();
    }

    private List<Transaction> readAll() throws IOException {
        List<Transaction> all = new ArrayList<Transaction>();
        try (BufferedReader r = new BufferedReader(new FileReader(queueFile))) {
            for (String line; (line = r.readLine()) != null;) {
                String[] f = line.split(" ", 4);
                all.add(new Transaction(Long.parseLong(f[0]), Util.encodeString(f[3]), Byte.parseByte(f[1]), Long.parseLong(f[2])));
            }
        }
        return all;
    }

    public long getLastTxnId() {
        try {
            List<Transaction> all = readAll();
            return all.isEmpty() ? 0 : all.get(all.size() - 1).txnId;
        } catch (IOException e) {
            return 0;
        }
    }

    public long getFirstDate() {
        try {
            List<Transaction> all = readAll();
            return all.isEmpty() ? Long.MAX_VALUE : all.get(0).date;
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }

    public void addQueueListener(TransactionQueueListener l) {
        listeners.add(l);
    }

    public void removeQueueListener(TransactionQueueListener l) {
        listeners.remove(l);
    }

    public void addTransaction(long txnId, byte[] handle, HandleValue[] values, byte action, long date) throws Exception {
        addTransaction(new Transaction(txnId, handle, values, action, date));
    }

    public synchronized void addTransaction(Transaction t) throws Exception {
        try (FileWriter w = new FileWriter(queueFile, true)) {
            w.write(t.txnId + " " + t.action + " " + t.date + " " + Util.decodeString(t.handle) + "\n");
        }
        for (TransactionQueueListener l : listeners) l.transactionAdded(t);
    }

    /** Scans the transactions with an id after lastTxnId. */
    public TransactionScannerInterface getScanner(long lastTxnId) throws Exception {
        final Iterator<Transaction> it = readAll().stream().filter(t -> t.txnId > lastTxnId).iterator();
        return new TransactionScannerInterface() {
            public Transaction nextTransaction() {
                return it.hasNext() ? it.next() : null;
            }

            public void close() {
            }
        };
    }

    public synchronized void deleteUntilDate(long date) {
        try {
            List<Transaction> keep = new ArrayList<Transaction>();
            for (Transaction t : readAll()) if (t.date >= date) keep.add(t);
            new FileWriter(queueFile).close();
            for (Transaction t : keep) addTransaction(t);
        } catch (Exception e) {
        }
    }

    public void shutdown() {
        for (TransactionQueueListener l : listeners) l.shutdown();
        listeners.clear();
    }
}
