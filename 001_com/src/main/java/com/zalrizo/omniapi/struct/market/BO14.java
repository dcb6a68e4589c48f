/*
 * Response holding only the type field, with a transaction type derived from this class.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.common.Response;

public class BO14 extends Response {
    static public final int TYPE = TransactionType.make(BO14.class);
}
