/*
 * Query request header in which a series key, an item count and a size follow length and type.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

import java.nio.ByteBuffer;

public class QueryHdr extends Request {
    public final Series series;
    public final Int16 items_n;
    public final Int16 size_n;

    {
        this.series = alloc(new Series());
        this.items_n = alloc(new Int16());
        this.size_n = alloc(new Int16());
    }

    /**
     * Overridden so that prepareBuffer also fills size_n with the same length-excluding size as
     * the length field, for example 36 in both.
     */
    @Override
    public void initLength(ByteBuffer b) {
        super.initLength(b);
        this.size_n.putInt(b, this.getSizeWithoutLeadingLengthField());
    }
}
