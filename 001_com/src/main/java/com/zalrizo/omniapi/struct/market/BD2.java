/*
 * Message carrying only the response type field, tagged with its own transaction type.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.common.Response;

public class BD2 extends Response {
    static public final int TYPE = TransactionType.make(BD2.class);
}
