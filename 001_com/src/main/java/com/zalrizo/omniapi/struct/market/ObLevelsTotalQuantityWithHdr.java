/*
 * Sub-item tagged 33005 holding total bid and ask quantities as two Int64 values after the
 * SubItemHdr header.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int64;

public class ObLevelsTotalQuantityWithHdr extends SubItemHdr {
    static public final int ID = 33005;

    public final Int64 total_quantity_bid_u;
    public final Int64 total_quantity_ask_u;

    {
        total_quantity_bid_u = alloc(new Int64());
        total_quantity_ask_u = alloc(new Int64());
    }
}
