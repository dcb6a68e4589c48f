/*
 * Request base laid out as a series, an OrderVar, a give-up member, a BtecInfo block and a 64-bit
 * total volume. MO31 reuses it with its own type code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

public class HvOrderTrans extends Request {
    public final Series series = alloc(new Series());
    public final OrderVar order_var = alloc(new OrderVar());
    public final GiveUpMember give_up_member = alloc(new GiveUpMember());
    public final BtecInfo exchange_info = alloc(new BtecInfo());
    public final Int64 total_volume_i = alloc(new Int64());
}
