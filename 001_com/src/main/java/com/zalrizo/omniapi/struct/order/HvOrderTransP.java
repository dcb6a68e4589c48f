/*
 * Same sequence as HvOrderTrans, with a trading code inserted after the series, and MO415 reuses
 * it. The order of the alloc initializers is the wire order, so inserting or reordering fields
 * shifts every later offset.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;
import com.zalrizo.omniapi.struct.common.TradingCode;

public class HvOrderTransP extends Request {
    public final Series series = alloc(new Series());
    public final TradingCode trading_code = alloc(new TradingCode());
    public final OrderVar order_var = alloc(new OrderVar());
    public final GiveUpMember give_up_member = alloc(new GiveUpMember());
    public final BtecInfo exchange_info = alloc(new BtecInfo());
    public final Int64 total_volume_i = alloc(new Int64());
}
