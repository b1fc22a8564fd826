/*
 * Records handle changes as transactions in the Handle server's transaction queue, kept in a
 * "txns" directory under the given server directory, and writes the latest transaction id to a
 * "txn_id" file in that same directory. The constructor opens the queue, which seeds the in-memory
 * id from the queue's last id, and creates the id file holding 0 if it does not exist. Each public
 * notification method encodes the handle and passes its own action code to enqueueTransaction.
 * That method takes the next id and adds the transaction stamped with the current time. In synced
 * mode it then closes and reopens the queue.
 */
package nl.zendatix.corpusstructure;

import java.io.File;
import java.io.IOException;

import net.handle.hdllib.Common;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.Transaction;
import net.handle.hdllib.TransactionQueueInterface;
import net.handle.hdllib.Util;
import net.handle.server.TransactionQueue;

/**
 * Class to deal with the Handle server transaction queue
 */
public class PushTransactionsHS {

    private TransactionQueueInterface _txnQueue = null;
    /**
     * Last transaction id handed out; -1 until openTxnQueue reads the queue's last id.
     */
    private long _txnId = -1;
    /**
     * When true, each enqueue re-reads the last id from the queue and reopens the queue
     * afterwards.
     */
    private boolean _syncAtOnce = false;
    private java.io.File _serverDir = null;
    private java.io.File _txnIdFile = null;

    /** Constructor */
    public PushTransactionsHS (File serverDirectory,  boolean synced) throws java.io.IOException {
	_serverDir = serverDirectory;
	_syncAtOnce = synced;
	// Must come after _serverDir is set, because openTxnQueue locates the "txns" directory through
	// it.
	openTxnQueue();
	_txnIdFile = new java.io.File (_serverDir, "txn_id");
	// A new id file starts at 0; an existing one is left as it is and is not read here, since
	// _txnId comes from the queue.
	if (! _txnIdFile.exists()) {
	    java.io.FileWriter fw = new java.io.FileWriter (_txnIdFile);
	    fw.write (String.valueOf (0));
	    fw.close();
	}
	if ((! _txnIdFile.canWrite()) || (! _txnIdFile.canRead())) {
	    close();
	    throw new java.io.IOException ("R/W access needed: " + _txnIdFile);
	}
    }


    // --------------------------- Public methods ----------------------------

    /**
     * Release resources and stop using the Handle server.
     */
    public void shutdown() {
	close();
    }

    public void close() {

	// Repeated calls do nothing once the queue has been released.
	if (_txnQueue == null) 
	    return;

	try { _txnQueue.shutdown(); } 
	catch (NullPointerException npe) {}
	_txnQueue = null;
	// With _serverDir cleared, this instance cannot reopen its queue; a later sync returns early
	// because _txnQueue is null.
	_serverDir = null;
    }

    /**
     * Make sure that the transaction queue is synced to disk by closing and reopening it.
     * @throws java.io.IOException if the transaction queue could not be reopened
     */
    public synchronized void sync() throws java.io.IOException {

	if (_txnQueue == null) 
	    return;

	try { _txnQueue.shutdown(); } 
	catch (NullPointerException npe) {}
	_txnQueue = null;
	// Reopening also resets _txnId to the queue's last id.
	openTxnQueue();
    }

    /* Invalidate _all_ types of handles */
    public void deletedAllHandles() throws java.io.IOException {
	// Uses the library's blank handle instead of a real handle name, with its own action code.
	enqueueTransaction (Common.BLANK_HANDLE, Transaction.ACTION_DELETE_ALL);
    }

    /** A record has been created which may be interesting for another handle server */
    public void handleCreated (String handle) throws java.io.IOException {
	enqueueTransaction (Util.encodeString(handle), Transaction.ACTION_CREATE_HANDLE);
    }

    /** A record has been deleted which may be interesting for another handle server */
    public void handleDeleted (String handle) throws java.io.IOException {
	enqueueTransaction (Util.encodeString(handle), Transaction.ACTION_DELETE_HANDLE);
    }
    
    /** A record has been updated which may be interesting for another handle server */
    public void handleUpdated (String handle) throws java.io.IOException {
	enqueueTransaction (Util.encodeString(handle), Transaction.ACTION_UPDATE_HANDLE);
    }


    // ------------------------ Private methods ----------------------------------

    private void enqueueTransaction (byte[] handle, byte action) throws java.io.IOException {
	try {
	    // The id is taken before the transaction is added, so an add that throws has still
	    // advanced the counter and rewritten the id file.
	    _txnQueue.addTransaction (getNextTxnId(), handle, null, action, System.currentTimeMillis());
	} catch (HandleException he) {
	    // Both failure paths become an IOException whose message carries the decoded handle and
	    // the action code.
	    throw new java.io.IOException ("enqueueTransaction("+Util.decodeString(handle)+", "+action+") " + he.toString());
	} catch (Exception e) {
	    throw new java.io.IOException ("enqueueTransaction("+Util.decodeString(handle)+", "+action+") Exception: " + e);
	}
	if (_syncAtOnce)
	    sync();	
    }

    private synchronized long getNextTxnId() throws java.io.IOException {
	// In synced mode the counter restarts from the queue's last id, so a last id of 41 yields 42;
	// otherwise it continues from the value in memory.
	if (_syncAtOnce)
	    _txnId = _txnQueue.getLastTxnId();
	_txnId++;
	// The id file is overwritten with the new id on every call.
	java.io.FileWriter fw = new java.io.FileWriter (_txnIdFile);
	fw.write (String.valueOf (_txnId));
	fw.close();
	return _txnId;
    }


    /**
     * Open the Handle Server transaction queue
     */
    private synchronized void openTxnQueue() throws java.io.IOException {
	try {
	    // Any failure, including one inside the library constructor, surfaces as an IOException.
	    _txnQueue = new TransactionQueue (new java.io.File (_serverDir, "txns"));
	    _txnId = _txnQueue.getLastTxnId();
	} catch (Exception e) { 
	    throw new IOException ("Failed to open transaction queue: " + e);
	}
    }

}
