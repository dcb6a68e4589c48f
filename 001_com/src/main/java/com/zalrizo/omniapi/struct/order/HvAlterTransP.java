/*
 * Same field sequence as HvAlterTrans, with a trading code after the series. After total_volume_i
 * it adds a one-byte delta flag, three padding bytes and a balance quantity. MO417 reuses it.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;
import com.zalrizo.omniapi.struct.common.TradingCode;

public class HvAlterTransP extends Request {
    public final Series series = alloc(new Series());
    public final TradingCode trading_code = alloc(new TradingCode());
    public final Int64 order_number_u = alloc(new Int64());
    public final OrderVar order_var = alloc(new OrderVar());
    public final GiveUpMember give_up_member = alloc(new GiveUpMember());
    public final BtecInfo exchange_info = alloc(new BtecInfo());
    public final Int64 total_volume_i = alloc(new Int64());
    public final Int8 delta_quantity_c = alloc(new Int8());

    {
        // Instance initializers run in textual order with the field initializers, so these bytes
        // land after delta_quantity_c and before balance_quantity_i.
        padding(3);
    }

    public final Int64 balance_quantity_i = alloc(new Int64());
}
