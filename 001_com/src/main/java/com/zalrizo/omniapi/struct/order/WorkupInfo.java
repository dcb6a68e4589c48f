/*
 * Response layout of a series, a premium, two 16-bit values, a reason byte and three padding
 * bytes. It is followed by two WorkupMember blocks for the aggressive and passive parts.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Struct;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.Series;

public class WorkupInfo extends Response {
    /**
     * Nested block of a 64-bit order number, a side byte and three padding bytes; both parts share
     * this layout.
     */
    public static class WorkupMember extends Struct {
        public final Int64 order_number_u = alloc(new Int64());
        public final Int8 bid_or_ask_c = alloc(new Int8());

        {
            padding(3);
        }
    }

    public final Series series = alloc(new Series());
    public final Int32 premium_i = alloc(new Int32());
    public final Int16 workup_state_n = alloc(new Int16());
    public final Int16 remaining_time_n = alloc(new Int16());
    public final Int8 wkp_reason_c = alloc(new Int8());

    {
        padding(3);
    }

    public final WorkupMember aggressive_part = alloc(new WorkupMember());
    public final WorkupMember passive_part = alloc(new WorkupMember());
}
