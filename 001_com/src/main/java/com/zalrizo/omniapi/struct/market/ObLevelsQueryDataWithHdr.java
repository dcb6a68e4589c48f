/*
 * Sub-item tagged 33020 carrying a segment number padded to four bytes.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int16;

import java.nio.ByteBuffer;

public class ObLevelsQueryDataWithHdr extends SubItemHdr {
    static public final int ID = 33020;

    public final Int16 segment_number_n;

    {
        segment_number_n = alloc(new Int16());
        this.padding(2);
    }

    public ObLevelsQueryDataWithHdr() {}

    /**
     * Stamps ID and the full size(), header included, leaving the segment number untouched.
     */
    public void initIdAndSize(ByteBuffer b) {
        this.named_struct_n.putInt(b, ID);
        this.size_n.putInt(b, this.size());
    }
}
