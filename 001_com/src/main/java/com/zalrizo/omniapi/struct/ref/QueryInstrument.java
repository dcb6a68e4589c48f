/*
 * Shared request layout of a Series then a segment number; DQ152 and DQ160 add only type codes.
 */
package com.zalrizo.omniapi.struct.ref;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

/**
 *  Definition for Query Instrument.
 */
public class QueryInstrument extends Request {

    public final Series series = alloc(new Series());
    public final Int16 segment_number_n = alloc(new Int16());

    public QueryInstrument() {
        // Runs after both field initializers, so this padding comes after segment_number_n.
        padding(2);
    }
}
