/*
 * A fixed-layout block of order parameters shared by the order requests and by
 * AnswerTotOrder.Order. It holds a 64-bit quantity, two 32-bit and two 16-bit integers, a
 * 10-character and a 15-character string, and six single-byte codes, then one closing padding
 * byte.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;

public class OrderVar extends Struct {
    public final Int64 mp_quantity_i = alloc(new Int64());
    public final Int32 premium_i = alloc(new Int32());
    public final Int32 block_n = alloc(new Int32());
    public final Int16 time_validity_n = alloc(new Int16());
    public final Int16 exch_order_type_n = alloc(new Int16());
    public final Str ex_client_s = alloc(new Str(10));
    public final Str customer_info_s = alloc(new Str(15));
    public final Int8 open_close_req_c = alloc(new Int8());
    public final Int8 bid_or_ask_c = alloc(new Int8());
    public final Int8 ext_t_state_c = alloc(new Int8());
    public final Int8 order_type_c = alloc(new Int8());
    public final Int8 stop_condition_c = alloc(new Int8());
    public final Int8 value_c = alloc(new Int8());

    {
        // Added last, after value_c, because this block follows every field initializer.
        padding(1);
    }
}
