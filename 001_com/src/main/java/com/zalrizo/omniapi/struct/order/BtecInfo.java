/*
 * A struct of four single-byte codes, a 12-character string and a 64-bit order number, closed by
 * eight padding bytes.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;

public class BtecInfo extends Struct {
    public final Int8 origin_code_c = alloc(new Int8());
    public final Int8 cti_code_c = alloc(new Int8());
    public final Int8 give_up_c = alloc(new Int8());
    public final Int8 match_type_c = alloc(new Int8());
    public final Str btec_info_s = alloc(new Str(12));
    public final Int64 order_number_u = alloc(new Int64());

    {
        // This is trailing padding: it lands after order_number_u because the initializer block
        // comes after that field.
        padding(8);
    }
}
