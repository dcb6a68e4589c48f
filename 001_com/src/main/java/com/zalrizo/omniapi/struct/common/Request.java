/*
 * Base layout for outgoing messages: a length field followed by a transaction type, which
 * prepareBuffer fills into a zeroed buffer.
 */
package com.zalrizo.omniapi.struct.common;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Struct;

import java.nio.ByteBuffer;

public class Request extends Struct {

    static public final Request I = new Request();

    public final Int32 length;
    public final Int32 type;

    {
        length = alloc(new Int32());
        type = alloc(new Int32());
    }

    public void initLength(ByteBuffer b) {
        this.length.put(b, getSizeWithoutLeadingLengthField());
    }

    /**
     * Excludes the length field itself; for example, size() of 40 with a 4-byte length gives 36.
     */
    public int getSizeWithoutLeadingLengthField() {
        return size() - length.size();
    }

    public void prepareBuffer(ByteBuffer b, int transaction_type) {
        b.clear();
        // Zeroing comes before the header writes so that it cannot erase them.
        zero(b);
        initLength(b);
        this.type.put(b, transaction_type);
    }
}
