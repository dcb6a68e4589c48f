/*
 * Wraps a native cursor over a JNIFdbMessageTable, addressed by nativePointer, and forwards each
 * interface call to the matching native method. The constructor takes a native handle from the
 * table. close() frees the cursor, zeroes the pointer and returns that handle, and finalize()
 * calls close() as a fallback. next() and close() lock on the table, most getters lock on the
 * iterator itself, and getWireMessage and getNonMetadataFields take no lock.
 */
package com.zalrizo.eltrader.engine.filedb.jni;

import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.eltrader.engine.filedb.IELTFdbMessageTableIterator;

public class JNIFdbMessageTableIterator implements IELTFdbMessageTableIterator {

    /**
     * Zero means the cursor has been closed.
     */
    private long nativePointer;

    private JNIFdbMessageTable table;

    /**
     * Acquired once in the constructor and handed back once, inside close().
     */
    private JNIFdbMessageTable.NativeHandle tableHandle;
    
    public boolean next() throws ELTFdbException {
        synchronized (table) {
            return next(nativePointer);
        }
    }

    public void close() throws ELTFdbException {
        synchronized (table) {
            // The zero check makes close repeatable: a finalize after an explicit close neither
            // frees the cursor nor releases the handle a second time.
            if (nativePointer != 0) {
                close(nativePointer);
                nativePointer = 0;
                table.releaseNativeHandle(tableHandle);
            }
        }
    }

    public synchronized long getTimestamp() {
        return getTimestamp(nativePointer);
    }

    public byte[] getWireMessage() {
        // Uses the byte-array native variant rather than the String-returning one.
        return getWireMessageAsByteArray(nativePointer);
    }

    public byte[] getNonMetadataFields() {
        return getNonMetadataFieldsAsByteArray(nativePointer);
    }

    public synchronized int getConnectionMsgId() {
        return getConnectionMsgId(nativePointer);
    }

    public synchronized int getUniformMessageId() {
        return getUniformMessageId(nativePointer);
    }

    public synchronized int getMsgSeqNum() {
        return getMsgSeqNum(nativePointer);
    }

    public synchronized int getPrevSeqNum() {
        return getPrevSeqNum(nativePointer);
    }

    public synchronized String getMsgType() {
        return getMsgType(nativePointer);
    }

    public synchronized boolean getIsPossDupFlag() {
        return getIsPossDupFlag(nativePointer);
    }

    public synchronized boolean getIsOutOfSequence() {
        return getIsOutOfSequence(nativePointer);
    }

    public synchronized String getStringField(int fieldId) {
        try {
            // A native ELTFdbException is swallowed and reported as null.
            return getStringField(nativePointer, fieldId);
        } catch (ELTFdbException e) {
            return null;
        }
    }

    public synchronized double getNumericFieldAsDouble(int fieldId) {
        try {
            // A native failure is reported as Double.NaN instead of an exception.
            return getNumericFieldAsDouble(nativePointer, fieldId);
        } catch (ELTFdbException e) {
            return Double.NaN;
        }
    }

    public synchronized long getNumericFieldAsLong(int fieldId) {
        try {
            // A native failure returns 0, which callers cannot tell apart from a stored zero.
            return getNumericFieldAsLong(nativePointer, fieldId);
        } catch (ELTFdbException e) {
            return 0;
        }
    }

    /**
     * Only package code creates iterators; each one holds a table handle until close() returns it.
     */
    JNIFdbMessageTableIterator(long nativePointer, JNIFdbMessageTable table) {
        this.nativePointer = nativePointer;
        this.table = table;
        tableHandle = table.getNativeHandle();
    }

    @Override
    protected void finalize() throws Throwable {
        // Fallback for iterators that were never closed, so the native cursor and the table handle
        // are still released.
        close();
    }

    private native boolean next(long nativePointer) throws ELTFdbException;

    private native void close(long nativePointer) throws ELTFdbException;

    private native String getWireMessage(long nativePointer);

    private native String getNonMetadataFields(long nativePointer);

    private native long getTimestamp(long nativePointer);

    private native int getConnectionMsgId(long nativePointer);

    private native int getUniformMessageId(long nativePointer);

    private native int getMsgSeqNum(long nativePointer);

    private native int getPrevSeqNum(long nativePointer);

    private native String getMsgType(long nativePointer);

    private native boolean getIsPossDupFlag(long nativePointer);

    private native boolean getIsOutOfSequence(long nativePointer);

    private native String getStringField(long nativePointer, int fieldId) throws ELTFdbException;

    private native double getNumericFieldAsDouble(long nativePointer, int fieldId) throws ELTFdbException;

    private native long getNumericFieldAsLong(long nativePointer, int fieldId) throws ELTFdbException;

    private native byte[] getWireMessageAsByteArray(long nativePointer);

    private native byte[] getNonMetadataFieldsAsByteArray(long nativePointer);
}
