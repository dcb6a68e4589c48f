package com.zalrizo.omniapi.struct.common;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Struct;

public class BandwidthInfo extends Struct {

    static public class Item extends Struct {
        public final Int32 inbound;
        public final Int32 outbound_qr;
        public final Int32 outbound_bdx;

        {
            inbound = alloc(new Int32());
            outbound_qr = alloc(new Int32());
            outbound_bdx = alloc(new Int32());
        }
    }

    static final public BandwidthInfo I = new BandwidthInfo();

    public final Int32 interval;
    public final Int32 inbound_lim;
    public final Int32 outbound_lim;
    public final Item last;
    public final Item average;
    public final Item peak;
    public final Int32 tot_ses_len;

    {
        interval = alloc(new Int32());
        inbound_lim = alloc(new Int32());
        outbound_lim = alloc(new Int32());
        // last, average and peak reuse the same three-field Item shape, each at its own offset.
        last = alloc(new Item());
        average = alloc(new Item());
        peak = alloc(new Item());
        tot_ses_len = alloc(new Int32());
    }
}
