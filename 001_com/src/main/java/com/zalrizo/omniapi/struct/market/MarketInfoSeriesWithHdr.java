/*
 * Sub-item tagged 33038 holding a series key and an all-or-none byte.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.common.Series;

public class MarketInfoSeriesWithHdr extends SubItemHdr {
    static public final int ID = 33038;

    public final Series series;
    public final Int8 all_or_none_c;

    {
        this.series = alloc(new Series());
        // Four bytes are skipped between series and all_or_none_c, and three after it complete the
        // tail.
        this.padding(4);
        this.all_or_none_c = alloc(new Int8());
        this.padding(3);
    }

}
