/*
 * Same pattern as DQ152: a type code and shared instance over QueryInstrument's layout.
 */
package com.zalrizo.omniapi.struct.ref;

import com.zalrizo.omniapi.TransactionType;

/**
 *  Directories
 *  Omnibtctrn:   -160
 */
public class DQ160 extends QueryInstrument {

    public static final int TYPE = TransactionType.make(DQ160.class);
    public static final DQ160 I = new DQ160();
}
