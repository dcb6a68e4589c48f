/*
 * Sub-item tagged 33004 holding the bid and ask order numbers as Int64 values after the header.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int64;

public class ObLevelsOrderNumberWithHdr extends SubItemHdr {
    static public final int ID = 33004;

    public final Int64 order_number_bid_u;
    public final Int64 order_number_ask_u;

    {
        order_number_bid_u = alloc(new Int64());
        order_number_ask_u = alloc(new Int64());
    }
}
