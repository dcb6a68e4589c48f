/*
 * Sub-item tagged 33031 holding a closing price and an Int64 open balance after the SubItemHdr tag
 * and size.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;

public class ObLevelsClosingWithHdr extends SubItemHdr {
    static public final int ID = 33031;

    public final Int32 closing_price_i;
    public final Int64 open_balance_u;

    {
        closing_price_i = alloc(new Int32());
        open_balance_u = alloc(new Int64());
    }
}
