/*
 * Sub-item tagged 33034 carrying market figures: opening, high, low and last prices, volume,
 * turnover and deal count. These are followed by a six-character hhmmss_s time string and trend
 * and deal-source bytes. Fields follow the named_struct_n and size_n header from SubItemHdr in
 * alloc order.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;

public class MarketInfoBaseWithHdr extends SubItemHdr {
    static public final int ID = 33034;

    public final Int32 opening_price_i;
    public final Int32 high_price_i;
    public final Int32 low_price_i;
    public final Int32 last_price_i;
    public final Int64 volume_u;
    public final Int64 turnover_u;
    public final Int32 number_of_deals_u;
    public final Str hhmmss_s;
    public final Int8 trend_indicator_c;
    public final Int8 deal_source_c;

    {
        opening_price_i = alloc(new Int32());
        high_price_i = alloc(new Int32());
        low_price_i = alloc(new Int32());
        last_price_i = alloc(new Int32());
        volume_u = alloc(new Int64());
        turnover_u = alloc(new Int64());
        number_of_deals_u = alloc(new Int32());
        hhmmss_s = alloc(new Str(6));
        trend_indicator_c = alloc(new Int8());
        deal_source_c = alloc(new Int8());
    }
}
