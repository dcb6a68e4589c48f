/*
 * Response layout holding an order number, a series, a premium, two 64-bit quantities, a side byte
 * and a change-reason byte. isOrderDeleted classifies a change-reason byte.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Int64;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.Series;

public class OrderChangeInfo extends Response {
    public OrderChangeInfo() {
        // Runs after every field initializer, so the two bytes fall after change_reason_c rather
        // than before order_number_u.
        padding(2);
    }

    public static final byte CHANGE_REASON_DELETE = 0x01;
    public static final byte CHANGE_REASON_INACTIVE = 0x04;
    public static final byte CHANGE_REASON_SYSTEM_DELETE = 0x09;

    public final Int64 order_number_u = alloc(new Int64());
    public final Series series = alloc(new Series());
    public final Int32 premium_i = alloc(new Int32());
    public final Int64 mp_quantity_i = alloc(new Int64());
    public final Int64 quantity_difference_i = alloc(new Int64());
    public final Int8 bid_or_ask_c = alloc(new Int8());
    public final Int8 change_reason_c = alloc(new Int8());

    /**
     * True only for the three reason codes above: 0x09 gives true and 0x02 gives false. Any other
     * byte, including 0, counts as not deleted.
     */
    public static boolean isOrderDeleted(byte value) {
        return value == CHANGE_REASON_SYSTEM_DELETE || value == CHANGE_REASON_INACTIVE || value == CHANGE_REASON_DELETE;
    }
}
