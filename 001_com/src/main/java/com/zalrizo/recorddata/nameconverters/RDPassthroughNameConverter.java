/*
 * Returns each record name unchanged, as a name converter that does no mapping.
 */
package com.zalrizo.recorddata.nameconverters;

import com.zalrizo.recorddata.IRDNameConverter;

public class RDPassthroughNameConverter implements IRDNameConverter {
    @Override
    public final String convert(String recordName) {
        return recordName;
    }
}
