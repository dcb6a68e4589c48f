/*
 * Adds a ten-character client string and two padding bytes after the inherited TradingCode fields.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.common.TradingCode;

public class Whose extends TradingCode {
    public final Str ex_client_s = alloc(new Str(10));

    {
        padding(2);
    }
}
