/*
 * Gives each new instance a process-wide unique identifier from an atomic counter, so the first is
 * "1", the next "2".
 */
package com.zalrizo.recorddata;

import java.util.concurrent.atomic.AtomicLong;

public class RDAutoIncrementIDFieldMetaData extends RDFieldMetaData {
    
    private static AtomicLong identifierCounter = new AtomicLong(1); 

    public RDAutoIncrementIDFieldMetaData() {
        setIdentifier(String.valueOf(identifierCounter.getAndIncrement()));
    }
}
