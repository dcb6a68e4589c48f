/*
 * Single-byte field read and written at its offset plus the buffer's position, without moving that
 * position.
 */
package com.zalrizo.omniapi.struct;

import java.nio.ByteBuffer;

public class Int8 extends Field {
    public static final int SIZE = 1;

    @Override
    public int size() {
        return SIZE;
    }

    public byte get(ByteBuffer buf) {
        return buf.get(offset(buf));
    }

    public void put(ByteBuffer buf, byte val) {
        buf.put(offset(buf), val);
    }
}
