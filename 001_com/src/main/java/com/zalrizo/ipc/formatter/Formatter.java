/*
 * Base for formatters that write snapshot and update messages for a subject into a 100000-byte
 * heap ByteBuffer, which callers read through getBuffer. An update id is stored alongside it, and
 * subclasses may override the false default of needUpdateMessageWithSnapshot.
 */
package com.zalrizo.ipc.formatter;

import java.nio.ByteBuffer;

public abstract class Formatter<T> {
    protected ByteBuffer buffer_ = ByteBuffer.allocate(100000);

    int updateId_;

    public int getUpdateId() {
        return updateId_;
    }

    public void setUpdateId(int updateId) {
        updateId_ = updateId;
    }
    
    public ByteBuffer getBuffer() {
        return buffer_;
    }
    
    public abstract void formatSnapshot(String subject, T obj);
    public abstract void formatUpdate(String subject, T obj);
    
    public boolean needUpdateMessageWithSnapshot() {
        return false;   
    }
}
