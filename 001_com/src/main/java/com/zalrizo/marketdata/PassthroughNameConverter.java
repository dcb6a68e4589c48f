/*
 * Returns each identifier unchanged, so conversion through this class does nothing.
 */
package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDNameConverter;

public final class PassthroughNameConverter implements IRDNameConverter {
    @Override
    public final String convert(String identifier) {
        return identifier;
    }
    
}
