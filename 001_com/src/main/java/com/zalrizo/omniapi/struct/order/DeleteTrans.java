/*
 * Request base that names one order by series and 64-bit order number. It then holds a Whose owner
 * block, a side byte, a 15-character customer string and a BtecInfo block. MO4 and MO40 reuse this
 * layout.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

public class DeleteTrans extends Request {
    public final Series series = alloc(new Series());
    public final Int64 order_number_u = alloc(new Int64());
    public final Whose whose = alloc(new Whose());
    public final Int8 bid_or_ask_c = alloc(new Int8());
    public final Str customer_info_s = alloc(new Str(15));
    public final BtecInfo exchange_info = alloc(new BtecInfo());
}
