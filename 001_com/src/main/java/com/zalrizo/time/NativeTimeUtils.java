/*
 * Exposes a native microsecond clock, loading the "time" library in a static initializer before
 * the method can be called.
 */
package com.zalrizo.time;

import com.zalrizo.util.SystemUtilities;

class NativeTimeUtils {

    static {
        SystemUtilities.preloadLibrary("time", true);
    }

    static final native long currentTimeMicros();

}
