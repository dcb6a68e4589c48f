package com.zalrizo.recorddata.fields;

/**
 * Interface for specialized objects used in calculation of {@link IRDField}.
 * Helpers are bound to their fields.
 */
public interface IRDFieldCalculationHelper extends Cloneable
{
    /**
     * Creates a copy of the helper. It is used for fields with the state dependent on historical data 
     *   to corresponding record data context cloning
     */
    Object clone();
}
