/*
 * Sub-item tagged 33003 with bid and ask Int16 masks, three single-byte counts, and a fixed block
 * of premium and demand pairs.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Struct;

public class ObLevelsPriceVolumesWithHdr extends SubItemHdr {
    static public final int ID = 33003;

    /**
     * One level, holding a premium and its demand.
     */
    static public class Item extends Struct {

        public final Int32 premium_i;
        public final Int64 demand_u;

        {
            premium_i = alloc(new Int32());
            demand_u = alloc(new Int64());
        }
    }

    public final Int16 bid_mask_n;
    public final Int16 ask_mask_n;
    public final Int8 premium_levels_c;
    public final Int8 demands_populated_c;
    public final Int8 items_c;
    public final Arr<Item> item;

    {
        bid_mask_n = alloc(new Int16());
        ask_mask_n = alloc(new Int16());
        premium_levels_c = alloc(new Int8());
        demands_populated_c = alloc(new Int8());
        items_c = alloc(new Int8());
        // One byte rounds the three single-byte counts up to four before the Item array.
        this.padding(1);
        // 32 slots are always reserved; items_c is not read here and does not change the layout
        // size.
        item = alloc(new Item(), 32);
    }
}
