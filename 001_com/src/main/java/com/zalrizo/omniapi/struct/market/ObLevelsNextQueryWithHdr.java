/*
 * Sub-item tagged 33032 with a segment number, current and next instance bytes and the next series
 * key; IA18 embeds it after its answer header.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.common.Series;

public class ObLevelsNextQueryWithHdr extends SubItemHdr {
    static public final int ID = 33032;

    public final Int16 segment_number_n;
    public final Int8 instance_c;
    public final Int8 instance_next_c;
    public final Series series_next;

    {
        segment_number_n = alloc(new Int16());
        instance_c = alloc(new Int8());
        instance_next_c = alloc(new Int8());
        series_next = alloc(new Series());
    }
}
