/*
 * Eight-byte integer field read and written at its offset plus the buffer's position, in the
 * buffer's byte order.
 */
package com.zalrizo.omniapi.struct;

import java.nio.ByteBuffer;

public class Int64 extends Field {
    public static final int SIZE = 8;

    @Override
    public int size() {
        return SIZE;
    }

    public long get(ByteBuffer buf) {
        return buf.getLong(offset(buf));
    }

    public void put(ByteBuffer buf, long val) {
        buf.putLong(offset(buf), val);
    }
}
