/*
 * Describes the IA10 answer. After type come a segment number, two instance bytes, the next series
 * key and an item count, followed by 144 fixed Item records. Each Item holds a series key, a block
 * of ten ObItem price levels, and price, volume and order-total fields. The layout depends on
 * field order and on explicit padding calls, so reordering any alloc or padding shifts every later
 * offset.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Struct;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.Series;

public class IA10 extends Response {
    /**
     * One price level, with bid and ask premium, demand and order count stored side by side.
     */
    static public class ObItem extends Struct {
        public final Int32 bid_premium_i;
        public final Int32 ask_premium_i;
        public final Int64 bid_demand_u;
        public final Int64 ask_demand_u;
        public final Int32 no_of_bid_orders_u;
        public final Int32 no_of_ask_orders_u;

        {
            bid_premium_i = alloc(new Int32());
            ask_premium_i = alloc(new Int32());
            bid_demand_u = alloc(new Int64());
            ask_demand_u = alloc(new Int64());
            no_of_bid_orders_u = alloc(new Int32());
            no_of_ask_orders_u = alloc(new Int32());
        }
    }

    static public class Item extends Struct {

        public final Series series;
        public final Int32 block_n;
        public final Int8 premium_levels_c;
        public final Int8 trend_indicator_c;
        public final Int8 demands_populated_c;
        public final Arr<ObItem> items;
        public final Int64 last_trade_report_qty_u;
        public final Int64 volume_u;
        public final Int64 turnover_u;
        public final Int64 open_balance_u;
        public final Int64 total_quantity_bid_u;
        public final Int64 total_quantity_ask_u;
        public final Int32 closing_price_i;
        public final Int32 opening_price_i;
        public final Int32 high_price_i;
        public final Int32 low_price_i;
        public final Int32 last_price_i;
        public final Int32 last_trade_report_price_i;
        public final Int32 number_of_deals_u;
        public final Int32 sequence_number_u;
        public final Int32 total_no_of_bid_orders_u;
        public final Int32 total_no_of_ask_orders_u;
        public final Int64 order_number_bid_u;
        public final Int64 order_number_ask_u;


        /**
         * This constructor body runs after Struct's constructor, so its alloc calls lay out fields
         * the same sequential way as the initializer blocks elsewhere.
         */
        public Item() {
            this.series = alloc(new Series());
            this.block_n = alloc(new Int32());
            this.premium_levels_c = alloc(new Int8());
            this.trend_indicator_c = alloc(new Int8());
            this.demands_populated_c = alloc(new Int8());
            // One byte rounds the three single-byte fields above up to four bytes before the
            // ObItem array.
            this.padding(1);
            // Ten ObItem slots are reserved per Item regardless of how many levels
            // premium_levels_c reports.
            this.items = alloc(new ObItem(), 10);
            this.last_trade_report_qty_u = alloc(new Int64());
            this.volume_u = alloc(new Int64());
            this.turnover_u = alloc(new Int64());
            this.open_balance_u = alloc(new Int64());
            this.total_quantity_bid_u = alloc(new Int64());
            this.total_quantity_ask_u = alloc(new Int64());
            this.closing_price_i = alloc(new Int32());
            this.opening_price_i = alloc(new Int32());
            this.high_price_i = alloc(new Int32());
            this.low_price_i = alloc(new Int32());
            this.last_price_i = alloc(new Int32());
            this.last_trade_report_price_i = alloc(new Int32());
            this.number_of_deals_u = alloc(new Int32());
            this.sequence_number_u = alloc(new Int32());
            this.total_no_of_bid_orders_u = alloc(new Int32());
            this.total_no_of_ask_orders_u = alloc(new Int32());
            this.order_number_bid_u = alloc(new Int64());
            this.order_number_ask_u = alloc(new Int64());
        }
    }

    {
        // This initializer assigns finals declared further down; Java permits that and runs it
        // before any constructor body, placing these fields right after type.
        this.segment_number_n = alloc(new Int16());
        this.instance_c = alloc(new Int8());
        this.instance_next_c = alloc(new Int8());
        this.series_next = alloc(new Series());
        this.items_n = alloc(new Int16());
        // Two bytes round the Int16 count up to four bytes before the Item array.
        this.padding(2);
        // Reserves 144 Item slots, each holding ten ObItems, so this layout has a large fixed
        // size.
        this.items = alloc(new Item(), 144);
    }

    /**
     * TYPE initializes before I, since static fields run in text order.
     */
    static public final int TYPE = TransactionType.make(IA10.class);
    static public final IA10 I = new IA10();

    public final Int16 segment_number_n;
    public final Int8 instance_c;
    public final Int8 instance_next_c;
    public final Series series_next;
    public final Int16 items_n;
    public final Arr<Item> items;
}
