package com.zalrizo.util;

import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueProvider;

/**
 * Provides unique identifier based on current system time and some in-memory
 * counter overflowing at some value of type <code>short</code>.
 *
 */
public class UniqueIdProvider implements IFieldValueProvider {
    private static short counter = 0;

    @Override
    public Object getValue(Object targetFieldId, IDefaulterDataProvider provider, Object key) {
        // The counter's digits follow the millisecond time. The short counter wraps from 32767 to
        // -32768, which adds a minus sign.
        synchronized (UniqueIdProvider.class) {
            String funnyId = String.valueOf(System.currentTimeMillis()) + counter;
            ++counter;
            return funnyId;
        }
    }
}
