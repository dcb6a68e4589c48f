/*
 * Request with a Series and a segment number, matching QueryInstrument's fields but extending
 * Request directly.
 */
package com.zalrizo.omniapi.struct.ref;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

/**
 *  This Structure describes the central group list.
 *  Omnibtctrn:   -28
 */
public class DQ28 extends Request {

    public static final int TYPE = TransactionType.make(DQ28.class);
    public static final DQ28 I = new DQ28();

    public DQ28() {
        // Runs after the field initializers below, so this padding follows segment_number_n even
        // though it appears first.
        padding(2);
    }

    public final Series series = alloc(new Series());
    public final Int16 segment_number_n = alloc(new Int16());
}
