/*
 * Lays out a response holding a series, an order index, a 16-bit item count and a fixed block of
 * 300 order items. Each Item nests a Party and an Order, and Order in turn nests OrderVar,
 * GiveUpMember and BtecInfo. The wire layout follows the allocation order down that tree, and each
 * padding call sits exactly where its bytes must fall between fields.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.Series;
import com.zalrizo.omniapi.struct.common.TradingCode;
import com.zalrizo.omniapi.struct.market.TimeSpec;

public class AnswerTotOrder extends Response {
    public final Series series = alloc(new Series());
    public final Int32 order_index_u = alloc(new Int32());
    public final Int16 items_n = alloc(new Int16());
    public final Arr<Item> items;

    public AnswerTotOrder() {
        // The constructor body runs after the field initializers, so these two bytes follow
        // items_n and come before the item array.
        padding(2);
        // Always reserves 300 Item slots, whatever items_n holds. The array is assigned here
        // because it must come after the padding.
        items = alloc(new Item(), 300);
    }

    public static class Party extends Struct {
        public final Str country_id_s = alloc(new Str(2));
        public final Str ex_customer_s = alloc(new Str(5));
        {
            padding(1);
        }
    }

    public static class Order extends Struct {
        public final Series series = alloc(new Series());
        public final TradingCode trading_code = alloc(new TradingCode());
        public final OrderVar order_var = alloc(new OrderVar());
        public final TradingCode ex_user_code = alloc(new TradingCode());
        public final GiveUpMember give_up_member = alloc(new GiveUpMember());
        public final BtecInfo exchange_info_s = alloc(new BtecInfo());
        public final Int32 order_index_u = alloc(new Int32());
        public final Int16 transaction_number_n = alloc(new Int16());
        public final Int8 change_reson_c = alloc(new Int8());

        {
            padding(1);
        }
    }

    public static class Item extends Struct {
        public final Int64 order_number_u = alloc(new Int64());
        public final Int32 sequence_number_u = alloc(new Int32());
        public final Int32 ob_position_u = alloc(new Int32());
        public final Int8 combo_mark_c = alloc(new Int8());
        {
            // An instance initializer runs in textual order with the field initializers, so these
            // three bytes fall between combo_mark_c and party. Moving the block moves every later
            // field.
            padding(3);
        }
        public final Party party = alloc(new Party());
        public final Order order = alloc(new Order());
        public final Int64 total_volume_i = alloc(new Int64());
        public final Int64 display_quantity_i = alloc(new Int64());
        public final Int64 orig_shown_quantity_i = alloc(new Int64());
        public final Int64 orig_total_volume_i = alloc(new Int64());
        public final TimeSpec timestamp_in = alloc(new TimeSpec());
        public final TimeSpec timestamp_created = alloc(new TimeSpec());
    }
}
