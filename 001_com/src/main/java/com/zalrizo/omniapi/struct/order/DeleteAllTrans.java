/*
 * Request base carrying only a series; MO34 and MO35 extend it unchanged.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

public class DeleteAllTrans extends Request {
    public final Series series = alloc(new Series());
}
