/*
 * Request asking by series key and segment number, with two trailing padding bytes.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

public class IQ10 extends Request {

    public IQ10() {
        // Runs after the field initializers below, so these two bytes land after segment_number_n,
        // not before series.
        this.padding(2);
    }

    static public final int TYPE = TransactionType.make(IQ10.class);
    static public final IQ10 I = new IQ10();

    public final Series series = alloc(new Series());
    public final Int16 segment_number_n = alloc(new Int16());

}
