/*
 * Computes a numeric field as the record's value at tag 1233 minus its value at tag 1232. The
 * second term counts as zero when tag 1232 is not in the record's context or holds an infinite or
 * NaN value. Any failure while reading is logged and returned as NaN. Each result can also be
 * written to the debug log by the nested logger, which a JVM system property switches on.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.util.GlobalSystem;

/**
 * Field holding the difference between two accumulated size fields of the record.
 */
public class RDAccumSizeField extends RDFieldBase
{
    /**
     * RDField constructor.
     * @param metaData is a field meta data.
     */
    public RDAccumSizeField(RDFieldMetaData metaData)
    {
        super(metaData);
    }

    public double getNumericValue(RDInternalRecord internalRecord, IRDFieldCalculationHelper helper)
    {
    	try
    	{
	        double accumSizeOrig = internalRecord.getDoubleFieldValue(1233);
	        double prevAccumSize = 0.0;
	        // Tag 1232 is read only when the context has it, so 500 at tag 1233 with no tag 1232
	        // gives 500.
	        if (internalRecord.isFieldInContext(1232))
	        {
	        	prevAccumSize = internalRecord.getDoubleFieldValue(1232);
	        	// A non-finite earlier value would make the difference non-finite, so it counts as
	        	// zero: 500 minus NaN becomes 500 minus 0.
	        	if (Double.isInfinite(prevAccumSize) || Double.isNaN(prevAccumSize))
	        	{
	        		prevAccumSize = 0.0;
	        	}
	        }
	        double value = accumSizeOrig - prevAccumSize;
	        
	        BlockAccumSizeLogger.write(
	        		"RDAccumSizeField#getNumericValue(" + internalRecord.getName() + ") returns " + value);
	        
	        return value; 
    	}
    	catch (Throwable t)
    	{
    		// Throwable is caught, so even errors from the record accessors are logged and reach
    		// the caller as NaN.
    		GlobalSystem.getLogFacility().error().write(t);
    		return Double.NaN;
    	}
    }

    /**
     * A new array is built on each call, so RDFieldsUtilityFunctions puts this field in its middle
     * group, not with the fields that have no dependencies.
     */
    public Object [] getDependencies()
    {
        return new Object [] {"AccumSizeOrig", "BlockAccumSize"};
    }
    
    /**
     * Debug logger enabled by the "logBlockAccumSize" system property.
     */
    public static class BlockAccumSizeLogger
    {
    	private static final String propertyName = "logBlockAccumSize";
    	
    	/**
    	 * Read once, when the class is initialised. It is true only when the property equals
    	 * "true" in any letter case.
    	 */
    	private static boolean enabled = Boolean.getBoolean(propertyName);
    	
    	public static void write(String message)
    	{
    		if (enabled)
    		{
    			GlobalSystem.getLogFacility().debug().write(message);
    		}
    	}
    }
}
