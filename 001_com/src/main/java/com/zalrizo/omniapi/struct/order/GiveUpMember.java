/*
 * A two-character country id and a five-character customer string, followed by one padding byte.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;

public class GiveUpMember extends Struct {
    public final Str country_id_s = alloc(new Str(2));
    public final Str ex_customer_s = alloc(new Str(5));

    {
        padding(1);
    }
}
