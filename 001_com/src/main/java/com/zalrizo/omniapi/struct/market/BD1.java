/*
 * Deal message using the DealUser layout, with its own transaction type and shared instance.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;

public class BD1 extends DealUser {
    static public final int TYPE = TransactionType.make(BD1.class);

    public static final BD1 I = new BD1();
}
