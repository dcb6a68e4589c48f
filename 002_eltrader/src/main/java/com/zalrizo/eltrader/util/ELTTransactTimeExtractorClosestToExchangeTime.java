/*
 * Picks a message's timestamp in nanoseconds since the epoch, trying tag 60, then tag 122, then
 * tag 52, and returns the first that is set and non-null.
 */
package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.message.IELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;

public final class ELTTransactTimeExtractorClosestToExchangeTime implements IELTTransactTimeExtractor {
    public long getTransactTime(IELTMessage message) {
        // FIX TransactTime
        long timestamp = getNanosFromField(message, 60);
        if (timestamp != Long.MIN_VALUE)
            return timestamp;
        timestamp = getNanosFromField(message, 122);
        if (timestamp != Long.MIN_VALUE)
            return timestamp;
        // FIX SendingTime
        return getNanosFromField(message, 52);
    }
    
    private static long getNanosFromField(IELTMessage message, int id) {
        ELTValue value = message.getFieldValueIfSet(id);
        if (value != null && !value.isNull())
            return value.getNanosSinceEpoch();
        // Long.MIN_VALUE marks an unset or null field, and getTransactTime returns it when none of
        // the three tags holds a value.
        return Long.MIN_VALUE;
    }
}
