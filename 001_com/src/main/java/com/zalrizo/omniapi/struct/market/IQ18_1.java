/*
 * Query request with the QueryHdr series, count and size, followed by an ObLevelsQueryDataWithHdr
 * sub-item carrying a segment number.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;

public class IQ18_1 extends QueryHdr {
    static public final int TYPE = TransactionType.make(IQ18_1.class);
    public static final IQ18_1 I = new IQ18_1();

    public final ObLevelsQueryDataWithHdr ob_levels_query_data;

    {
        ob_levels_query_data = alloc(new ObLevelsQueryDataWithHdr());
    }
}
