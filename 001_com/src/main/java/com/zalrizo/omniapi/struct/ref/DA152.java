/*
 * Describes the fixed binary layout of a segmented answer: a segment number, an item count and an
 * array of Item records. Each record combines two Series, fixed-width Str fields and small integer
 * fields. Every field is created through alloc in declaration order, because Java runs field
 * initializers from top to bottom, so moving a declaration changes the allocation order.
 */
package com.zalrizo.omniapi.struct.ref;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.Series;

/**
 *  Directories
 *  Omnibtctrn:   152
 */
public class DA152 extends Response {

    /**
     * Type code computed from this class; OmniTest matches a buffer's type against constants like
     * this one to decide how to read it.
     */
    public static final int TYPE = TransactionType.make(DA152.class);

    /**
     * Shared instance; OmniTest reads buffer fields through such an instance, as it does with
     * BO36.I.
     */
    public static final DA152 I = new DA152();

    public final Int16 segment_number_n = alloc(new Int16());
    public final Int16 items_n = alloc(new Int16());

    /**
     * Room for 325 Item records, fixed when the object is built, before any items_n value exists
     * to read.
     */
    public final Arr<Item> item = alloc(new Item(), 325);

    public static class Item extends Struct {
        public final Series series = alloc(new Series());
        public final Str ins_id_s = alloc(new Str(32));
        public final Str isin_code_s = alloc(new Str(12));
        public final Int32 contract_size_i = alloc(new Int32());
        public final Series upper_level_series = alloc(new Series());
        public final Int16 no_of_sub_n = alloc(new Int16());
        public final Int16 ex_coupon_n = alloc(new Int16());
        public final Int16 delta_alloc_time_n = alloc(new Int16());
        public final Str date_last_trading_s = alloc(new Str(8));
        public final Str time_last_trading_s = alloc(new Str(6));
        public final Str settlement_date_s = alloc(new Str(8));
        public final Int8 suspended_c = alloc(new Int8());
        public final Str start_date_s = alloc(new Str(8));
        public final Str end_date_s = alloc(new Str(8));
        public final Int8 money_or_par_c = alloc(new Int8());
        public final Str term_code_s = alloc(new Str(12));
        public final Int8 series_status_c = alloc(new Int8());
        public final Str long_ins_id_s = alloc(new Str(32));
        public final Int8 tm_template_c = alloc(new Int8());
        public final Str ref_instrument_s = alloc(new Str(32));
    }
}
