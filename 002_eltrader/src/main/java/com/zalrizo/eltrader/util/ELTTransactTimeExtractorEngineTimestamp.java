/*
 * Takes the timestamp in tag 16577 as nanoseconds since the epoch, or Long.MIN_VALUE when that
 * field is unset or null.
 */
package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.message.IELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;

public final class ELTTransactTimeExtractorEngineTimestamp implements IELTTransactTimeExtractor {
    public long getTransactTime(IELTMessage message) {
        ELTValue value = message.getFieldValueIfSet(16577);
        if (value != null && !value.isNull())
            return value.getNanosSinceEpoch();
        return Long.MIN_VALUE;
    }
}
