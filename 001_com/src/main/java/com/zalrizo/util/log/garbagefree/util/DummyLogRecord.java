/*
 * A do-nothing ILogRecord: every append and appendTimestamp returns the same object, so a chain of
 * calls compiles and runs to the end while writing nothing, and both publish methods are empty.
 */
package com.zalrizo.util.log.garbagefree.util;

import com.zalrizo.util.log.garbagefree.ILogRecord;

public class DummyLogRecord implements ILogRecord {

    /**
     * The single shared instance. The private constructor below keeps it the only one, so callers
     * can hand it out without allocating.
     */
    public final static DummyLogRecord INSTANCE = new DummyLogRecord();

    private DummyLogRecord() {}

    @Override
    public ILogRecord append(boolean v) {
        return this;
    }

    @Override
    public ILogRecord append(byte v) {
        return this;
    }

    @Override
    public ILogRecord append(short v) {
        return this;
    }

    @Override
    public ILogRecord append(int v) {
        return this;
    }

    @Override
    public ILogRecord append(long v) {
        return this;
    }

    @Override
    public ILogRecord append(float v) {
        return this;
    }

    @Override
    public ILogRecord append(double v) {
        return this;
    }

    @Override
    public ILogRecord append(char v) {
        return this;
    }

    @Override
    public ILogRecord append(String v) {
        return this;
    }

    @Override
    public ILogRecord append(byte[] v) {
        return this;
    }

    @Override
    public ILogRecord append(byte[] v, int offset, int length) {
        return this;
    }

    @Override
    public ILogRecord append(Object v) {
        return this;
    }

    @Override
    public ILogRecord appendTimestamp(long timestamp) {
        return this;
    }

    /**
     * Drops msg, so nothing is produced by either publish form.
     */
    @Override
    public void publish(Object msg) {
    }

    @Override
    public void publish() {
    }
}
