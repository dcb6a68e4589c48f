/*
 * Request base with a series followed by a trading code. MO418 extends it unchanged to get its own
 * type code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;
import com.zalrizo.omniapi.struct.common.TradingCode;

public class DeleteAllTransP extends Request {
    public final Series series = alloc(new Series());
    public final TradingCode trading_code = alloc(new TradingCode());
}
