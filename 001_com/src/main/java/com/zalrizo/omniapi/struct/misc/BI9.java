/*
 * A fieldless response whose type code TransactionType.make derives from its class.
 */
package com.zalrizo.omniapi.struct.misc;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.common.Response;

public class BI9 extends Response {

    public static final int TYPE = TransactionType.make(BI9.class);
}
