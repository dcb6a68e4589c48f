/*
 * Describes the binary layout of a segmented answer holding up to 100 Item records. Each Item is a
 * long run of Series references, 32-, 16- and 8-bit numbers and fixed-width strings, with nested
 * fixed-length arrays of TickSize, NimTickSize and BlockSize entries. Fields are allocated in
 * declaration order because Java runs field initializers top to bottom. TickSize backs two arrays
 * and NimTickSize extends it, so a change to TickSize affects all three arrays.
 */
package com.zalrizo.omniapi.struct.ref;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.Series;

/**
 *  Directories
 *  Omnibtctrn:   160
 */
public class DA160 extends Response {

    public static final int TYPE = TransactionType.make(DA160.class);

    /**
     * Shared instance; OmniTest reads buffer fields through such an instance, as it does with
     * BO36.I.
     */
    public static final DA160 I = new DA160();

    public final Int16 segment_number_n = alloc(new Int16());
    public final Int16 items_n = alloc(new Int16());

    /**
     * Room for 100 Item records, fixed at construction.
     */
    public final Arr<Item> item = alloc(new Item(), 100);

    public static class Item extends Struct {
        public final Series series = alloc(new Series());
        public final Series upper_level_series = alloc(new Series());
        public final Int32 price_quot_factor_i = alloc(new Int32());
        public final Int32 contract_size_i = alloc(new Int32());
        public final Int32 redemption_value_i = alloc(new Int32());
        public final Int32 accr_intr_round_u = alloc(new Int32());
        public final Int32 clean_pr_round_u = alloc(new Int32());
        public final Int32 nim_lot_size_i = alloc(new Int32());
        public final Int32 nim_minimum_size_i = alloc(new Int32());
        public final Int16 derivate_level_n = alloc(new Int16());
        public final Int16 dec_in_strike_price_n = alloc(new Int16());
        public final Int16 dec_in_contr_size_n = alloc(new Int16());
        public final Int16 yield_conv_n = alloc(new Int16());
        public final Int16 rnt_id_n = alloc(new Int16());
        public final Int16 dec_in_premium_n = alloc(new Int16());
        public final Int16 items_n = alloc(new Int16());
        public final Int8 price_format_c = alloc(new Int8());
        public final Int8 price_format_dirty_c = alloc(new Int8());
        /**
         * Twelve TickSize entries; the length is fixed when the Item is built.
         */
        public final Arr<TickSize> item = alloc(new TickSize(), 12);
        public final Int16 dec_in_dirty_n = alloc(new Int16());
        public final Int8 is_fractions_c = alloc(new Int8());
        public final Int8 items2_c = alloc(new Int8());
        /**
         * A second array of the same TickSize type and length, separated from the first by
         * dec_in_dirty_n, is_fractions_c and items2_c.
         */
        public final Arr<TickSize> item2 = alloc(new TickSize(), 12);

        /**
         * Eight NimTickSize entries, each holding the three inherited TickSize fields followed by
         * its own three.
         */
        public final Arr<NimTickSize> nim_tick_size = alloc(new NimTickSize(), 8);
        public final Int16 items_nim_price_tick_n = alloc(new Int16());
        public final Int16 items_block_n = alloc(new Int16());
        /**
         * Two BlockSize entries; block_size_aon below uses the same type and length.
         */
        public final Arr<BlockSize> block_size = alloc(new BlockSize(), 2);
        public final Int16 items_aon_block_n = alloc(new Int16());
        public final Int16 premium_unit_n = alloc(new Int16());
        public final Arr<BlockSize> block_size_aon = alloc(new BlockSize(), 2);
        public final Int8 indicative_prices_c = alloc(new Int8());
        public final Int8 traded_c = alloc(new Int8());
        public final Str base_cur_s = alloc(new Str(3));
        public final Str inc_id_s = alloc(new Str(14));
        public final Str name_s = alloc(new Str(32));
        public final Int8 accr_intr_ud_c = alloc(new Int8());
        public final Int8 clean_pr_ud_c = alloc(new Int8());
        public final Int8 day_count_conv_c = alloc(new Int8());
        public final Int8 eom_count_conv_c = alloc(new Int8());
        public final Int8 set_start_consid_c = alloc(new Int8());
        public final Int8 set_end_consid_c = alloc(new Int8());
        public final Int8 calculation_conv_c = alloc(new Int8());
        public final Int8 indicative_orders_c = alloc(new Int8());
        public final Int8 enable_credit_module_c = alloc(new Int8());
        public final Int8 nim_allowed_c = alloc(new Int8());
        public final Int8 max_ticks_aggr_discr_c = alloc(new Int8());
        public final Int8 workup_rules_c = alloc(new Int8());
        public final Int8 mid_price_min_size_c = alloc(new Int8());
    }

    /**
     * Three 32-bit values per entry; reused by two arrays in Item and extended by NimTickSize.
     */
    public static class TickSize extends Struct {
        public final Int32 step_size_i = alloc(new Int32());
        public final Int32 lower_limit_i = alloc(new Int32());
        public final Int32 upper_limit_i = alloc(new Int32());
    }

    /**
     * Superclass field initializers run before subclass ones, so step_size_i, lower_limit_i and
     * upper_limit_i are allocated first, then the three fields declared here.
     */
    public static class NimTickSize extends TickSize {

        public final Int16 dec_in_premium_n = alloc(new Int16());
        public final Int8 is_fractions_c = alloc(new Int8());
        public final Int8 price_format_c = alloc(new Int8());
    }

    public static class BlockSize extends Struct {
        public final Int32 block_n = alloc(new Int32());
        public final Int32 minimum_size_n = alloc(new Int32());
        /**
         * The only 64-bit field in this file, placed after two Int32 fields.
         */
        public final Int64 maximum_size_u = alloc(new Int64());
    }

}
