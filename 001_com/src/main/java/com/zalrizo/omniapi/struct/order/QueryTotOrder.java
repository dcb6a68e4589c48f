/*
 * Request base selecting by series, a Whose owner block and a 32-bit order index. MQ8 and MQ9
 * reuse it with separate type codes.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

public class QueryTotOrder extends Request {
    public final Series series = alloc(new Series());
    public final Whose whose = alloc(new Whose());
    public final Int32 order_index_u = alloc(new Int32());
}
