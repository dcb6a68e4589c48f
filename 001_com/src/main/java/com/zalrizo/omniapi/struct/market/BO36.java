/*
 * Response layout that adds an Int16 item count and an Int16 buffer size after type, with its own
 * transaction type and a shared instance for reading buffers.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.common.Response;

public class BO36 extends Response {
    static public final int TYPE = TransactionType.make(BO36.class);
    public static final BO36 I = new BO36();

    public final Int16 items_n;
    public final Int16 buffer_size_n;

    {
        items_n = alloc(new Int16());
        buffer_size_n = alloc(new Int16());
    }

}
