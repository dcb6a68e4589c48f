/*
 * Describes a deal response. After type come the series key, a match timestamp, price, quantity,
 * segment and state bytes, and a trade condition. These are followed by a block of repeated Item
 * records for individual orders. Every field is a fixed-offset view into a ByteBuffer, so the
 * alloc order below must match the bytes being read exactly.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Struct;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.Series;

public class DealUser extends Response {

    /**
     * Per-order record holding order number, quantities, block, side, source and order type; each
     * slot in items uses this shape.
     */
    static public class Item extends Struct {
        public final Int64 order_number_u;
        public final Int64 deal_quantity_i;
        public final Int64 rem_quantity_i;
        public final Int32 block_n;
        public final Int8 bid_or_ask_c;
        public final Int8 deal_source_c;
        public final Int16 exch_order_type_n;

        {
            order_number_u = alloc(new Int64());
            deal_quantity_i = alloc(new Int64());
            rem_quantity_i = alloc(new Int64());
            block_n = alloc(new Int32());
            bid_or_ask_c = alloc(new Int8());
            deal_source_c = alloc(new Int8());
            exch_order_type_n = alloc(new Int16());
        }
    }

    public final Series series;
    public final TimeSpec timestamp_match;
    public final Int32 sequence_number_u;
    public final Int32 deal_price_i;
    public final Int64 deal_quantity_i;
    public final Int16 segment_number_n;
    public final Int8 hidden_price_c;
    public final Int8 ext_t_state_c;
    public final Int8 items_c;
    public final Int8 remaining_workup_time_c;
    public final Int16 trade_condition_n;
    public final Arr<Item> items;

    {
        series = alloc(new Series());
        timestamp_match = alloc(new TimeSpec());
        sequence_number_u = alloc(new Int32());
        deal_price_i = alloc(new Int32());
        deal_quantity_i = alloc(new Int64());
        segment_number_n = alloc(new Int16());
        hidden_price_c = alloc(new Int8());
        ext_t_state_c = alloc(new Int8());
        items_c = alloc(new Int8());
        remaining_workup_time_c = alloc(new Int8());
        trade_condition_n = alloc(new Int16());
        // Reserves a fixed 42 Item slots, so the layout's size counts all of them however many a
        // given message actually fills; moving or resizing this shifts nothing before it but
        // changes the total.
        items = alloc(new Item(), 42);
    }
}
