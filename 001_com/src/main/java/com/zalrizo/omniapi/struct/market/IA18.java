/*
 * Answer layout carrying the answer header's count and size, then one ObLevelsNextQueryWithHdr
 * sub-item with segment, instance and next-series fields.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;

public class IA18 extends AnswerOrBroadcastHdr {
    static public final int TYPE = TransactionType.make(IA18.class);
    public static final IA18 I = new IA18();

    public final ObLevelsNextQueryWithHdr ob_levels_next_query;

    {
        this.ob_levels_next_query = alloc(new ObLevelsNextQueryWithHdr());
    }
}
