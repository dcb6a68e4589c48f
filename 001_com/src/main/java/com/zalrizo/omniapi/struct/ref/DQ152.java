/*
 * Adds a type code and shared instance to QueryInstrument's request layout; no own fields.
 */
package com.zalrizo.omniapi.struct.ref;

import com.zalrizo.omniapi.TransactionType;

/**
 *  Directories
 *  Omnibtctrn:   -152
 */
public class DQ152 extends QueryInstrument {

    public static final int TYPE = TransactionType.make(DQ152.class);
    public static final DQ152 I = new DQ152();
}
