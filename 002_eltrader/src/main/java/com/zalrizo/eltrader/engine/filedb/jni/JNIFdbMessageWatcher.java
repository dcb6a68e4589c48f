/*
 * Collects JNIFdbMessageTables, then in start() takes a native handle from each one, builds a
 * single native watcher over all of them and starts watching from one uniform id per table. The
 * watcher and the handles are built only while nativeWatcher is zero, so a repeat start reuses
 * them. close() destroys the native watcher and returns every handle, and finalize() calls
 * close(). Its listener methods return CMD_CONTINUE for every batch.
 */
package com.zalrizo.eltrader.engine.filedb.jni;

import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.eltrader.engine.filedb.IELTFdbMessageListener;

import java.util.ArrayList;
import java.util.List;

public class JNIFdbMessageWatcher implements IELTFdbMessageListener {

    /**
     * Parallel to tableHandles: handle i was taken from table i, and releaseNativeHandles relies
     * on that pairing.
     */
    private final List<JNIFdbMessageTable> tables = new ArrayList<JNIFdbMessageTable>();
    private final List<JNIFdbMessageTable.NativeHandle> tableHandles = new ArrayList<JNIFdbMessageTable.NativeHandle>();
    private long nativeWatcher;

    public void addMessageTable(JNIFdbMessageTable table) {
        tables.add(table);
    }
    
    public void start(int[] startUniformIds) {
        start(startUniformIds, false);
    }
    
    public void start(int[] startUniformIds, boolean fromStartOfTable) {
        if (startUniformIds == null) {
            throw new NullPointerException("startUniformIds array must not be null");
        }
        // One start id per added table, e.g. two added tables need an array of length two.
        if (startUniformIds.length != tables.size()) {
            throw new IllegalArgumentException("Mismatch between startUniformIds array length and count of watched tables");
        }
        // Only the first start, or the first after close, builds the watcher, so the native side
        // sees the tables added up to that point.
        if (nativeWatcher == 0) {
            for (int i = 0; i < tables.size(); i++) {
                tableHandles.add(tables.get(i).getNativeHandle());
            }
            nativeWatcher = initialize(getNativeHandleValues());
        }
        // startUniformIds is passed as connectionIds and fromStartOfTable as continue_; the native
        // int result is discarded.
        startWatching(nativeWatcher, startUniformIds.length, startUniformIds, fromStartOfTable);
    }

    public void close() {
        // The zero check makes close repeatable, so a finalize after an explicit close does
        // nothing.
        if (nativeWatcher != 0) {
            uninitialize(nativeWatcher);
            nativeWatcher = 0;
            releaseNativeHandles();
        }
    }

    public int onGetMessages(int connectionId, long[] messageIds, byte[][] wireMessages, byte[][] nonMetadataFields) {
        return handleMessages(connectionId, messageIds, wireMessages, nonMetadataFields);
    }

    public int onGetMessages(int connectionId, int[] messageIds, byte[][] wireMessages) {
        return IELTFdbMessageListener.CMD_CONTINUE;
    }

    private int handleMessages(int connectionId, long[] messageIds, byte[][] wireMessages, byte[][] nonMetadataFields) {
        return IELTFdbMessageListener.CMD_CONTINUE;
    }

    public final boolean isLastMessage(int messageId) {
        // A message id of 0 marks the last message.
        return messageId == 0;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    private long[] getNativeHandleValues() {
        // Unwraps each handle to its raw long value, in table order.
        long[] handles = new long[tableHandles.size()];
        for (int i = 0; i < tableHandles.size(); i++) {
            handles[i] = tableHandles.get(i).value();
        }
        return handles;
    }

    private void releaseNativeHandles() {
        for (int i = 0; i < tableHandles.size(); i++) {
            // A release failure is ignored so that the remaining handles are still released; the
            // list is then cleared for a later start.
            try {
                tables.get(i).releaseNativeHandle(tableHandles.get(i));
            } catch (ELTFdbException e) {
                // Ignore
            }
        }
        tableHandles.clear();
    }

    private native long initialize(long[] tables);

    private native void uninitialize(long nativeWatcher);

    private native int startWatching(long nativeWatcher, int connectionCount, int[] connectionIds, boolean continue_);
}
