package com.zalrizo.omniapi.struct;

import java.nio.ByteBuffer;

public class Int32 extends Field {
    public static final int SIZE = Integer.BYTES;
    public static final Int32 I = new Int32();

    @Override
    public int size() {
        return SIZE;
    }

    public int get(ByteBuffer buf) {
        return buf.getInt(offset(buf));
    }

    /**
     * Widens to long so a stored -1 reads as 4294967295.
     */
    public long getUnsigned(ByteBuffer buf) {
        return get(buf) & 0xffff_ffffL;
    }

    public void put(ByteBuffer buf, int val) {
        buf.putInt(offset(buf), val);
    }
}
