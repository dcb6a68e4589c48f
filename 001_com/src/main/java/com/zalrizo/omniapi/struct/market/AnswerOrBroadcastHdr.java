/*
 * Adds an Int16 item count and an Int16 size right after type, for subclasses that carry item
 * blocks.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.common.Response;

public class AnswerOrBroadcastHdr extends Response {

    public final Int16 items_n;
    public final Int16 size_n;

    {
        items_n = alloc(new Int16());
        size_n = alloc(new Int16());
    }
}
