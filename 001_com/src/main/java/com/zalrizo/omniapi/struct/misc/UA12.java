/*
 * Response layout of five fixed-width strings followed by a 32-bit integer. The field initializers
 * allocate the strings in declaration order, and only then does the constructor add two padding
 * bytes and the integer.
 */
package com.zalrizo.omniapi.struct.misc;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.common.Response;

public class UA12 extends Response {

	public static final int TYPE = TransactionType.make(UA12.class);

    public UA12() {
        // Java runs field initializers before the constructor body, so these bytes come after
        // tz_variable_s, not before omex_version_s.
        padding(2);
        utc_offset_i = alloc(new Int32());
    }

    public static final UA12 I = new UA12();

    public final Str omex_version_s = alloc(new Str(16));
    public final Str business_date_s = alloc(new Str(8));
    public final Str utc_date_s = alloc(new Str(8));
    public final Str utc_time_s = alloc(new Str(6));
    public final Str tz_variable_s = alloc(new Str(40));

    // allocated in the constructor, after the padding
    public final Int32 utc_offset_i;
}
