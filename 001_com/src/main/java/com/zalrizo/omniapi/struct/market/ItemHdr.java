/*
 * Standalone Int16 count and size pair, the same two fields that AnswerOrBroadcastHdr adds after
 * type.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Struct;

public class ItemHdr extends Struct {
    public final Int16 items_n;
    public final Int16 size_n;

    {
        items_n = alloc(new Int16());
        size_n = alloc(new Int16());
    }
}
