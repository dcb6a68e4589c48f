/*
 * Two-byte integer field read and written at its offset plus the buffer's position, in the
 * buffer's byte order.
 */
package com.zalrizo.omniapi.struct;

import java.nio.ByteBuffer;

public class Int16 extends Field {
    public static final int SIZE = 2;

    @Override
    public int size() {
        return SIZE;
    }

    public short get(ByteBuffer buf) {
        return buf.getShort(offset(buf));
    }

    public void put(ByteBuffer buf, short val) {
        buf.putShort(offset(buf), val);
    }

    public void putInt(ByteBuffer buf, int i) {
        put(buf, (short) i);
    }

    /**
     * Masks off sign extension, so a stored -1 reads as 65535.
     */
    public int getUnsigned(ByteBuffer buf) {
        return get(buf) & 0xffff;
    }
}
