/*
 * Base layout for incoming messages, starting with a type field that subclasses keep at the same
 * offset.
 */
package com.zalrizo.omniapi.struct.common;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Struct;

import java.nio.ByteBuffer;

public class Response extends Struct {
    static public final Response I = new Response();
    public final Int32 type;
    {

        type = alloc(new Int32());
    }

    /**
     * Reads through the shared I, which works for any subclass because type comes first.
     */
    static public int type(ByteBuffer b) {
        return I.type.get(b);
    }
}
