/*
 * Sub-item tagged 33002 that identifies a book by series key and block number, followed by two
 * bid-or-ask bytes and two padding bytes; initIdAndSize stamps its own header.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.common.Series;

import java.nio.ByteBuffer;

public class ObLevelsIdWithHdr extends SubItemHdr {
    static public final int ID = 33002;

    public final Series series;
    public final Int32 block_n;
    public final Int8 bid_or_ask_changed_c;
    public final Int8 bid_or_ask_demand_c;

    {
        this.series = alloc(new Series());
        this.block_n = alloc(new Int32());
        this.bid_or_ask_changed_c = alloc(new Int8());
        this.bid_or_ask_demand_c = alloc(new Int8());
        this.padding(2);
    }

    public ObLevelsIdWithHdr() {}

    /**
     * Writes ID and the full size(), header included; it touches only the header, so run it after
     * any zeroing of the buffer.
     */
    public void initIdAndSize(ByteBuffer b) {
        this.named_struct_n.putInt(b, ID);
        this.size_n.putInt(b, this.size());
    }
}
