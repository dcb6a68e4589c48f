package com.zalrizo.recorddata.fields;

/**
 * Interface for representing record data field that is dependent on time.
 */
public interface IRDTimedField extends IRDField
{
    /**
     * Minimal interval for update.
     */
    long MINIMAL_INTERVAL = 1000; 
    
    /**
     * Returns field update interval.
     */
    long getInterval();
}
