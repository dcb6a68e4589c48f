/*
 * Common sub-item header: a named_struct_n tag, which subclasses match to their ID constant,
 * followed by a size.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Struct;

public class SubItemHdr extends Struct {
    public final Int16 named_struct_n;
    public final Int16 size_n;

    {
        this.named_struct_n = alloc(new Int16());
        this.size_n = alloc(new Int16());
    }
}
