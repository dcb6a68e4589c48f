/*
 * Two Int32 fields, seconds then nanoseconds, used as DealUser's match timestamp.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.Struct;

public class TimeSpec extends Struct {
    public final Int32 tv_sec;
    public final Int32 tv_nsec;

    {
        tv_sec = alloc(new Int32());
        tv_nsec = alloc(new Int32());
    }
}
