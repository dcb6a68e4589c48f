package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.RDInternalRecord;

/**
 * Interface for representing record fields that are not part of the record itself
 * and are separately managed for every record protocol.
 */
public interface IRDField
{
    /**
     * Indicates that the field does not depend on any other field.
     */
    @SuppressWarnings("rawtypes")
	Object[] NO_FIELD_DEPENDENCIES = new Object[0];
    
    /**
     * Indicates that the field is dependent on all other fields.
     */
    @SuppressWarnings("rawtypes")
	Object[] ALL_FIELD_DEPENDENCIES = (Object[]) null; 
    
    /**
     * Returns field tag.
     */
    int getTag();

    /**
     * Returns field name.
     */
    String getName();

    /**
     * Returns field type. Actual type constants are defined in {@link com.zalrizo.util.value.Value}.
     */
    int getType();
    
    /**
     * Indicates whether the field has a numeric value.
     * @return true if the field value is numeric, i.e. it can be accessed 
     * via {@link #getNumericValue(RDInternalRecord, IRDFieldCalculationHelper)} method,
     * otherwise false (value can be accessed via {@link #getStringValue(RDInternalRecord, IRDFieldCalculationHelper)}) 
     */
    boolean isNumeric();

    /**
     * Returns field string value for the specified protocol context and for the specified record.
     * @param internalRecord is an internal record for which value should be calculated.
     * @param helper is a helper object used to save intermediate data between calls.
     * @return field string value.
     */
    String getStringValue(RDInternalRecord internalRecord, IRDFieldCalculationHelper helper); 

    /**
     * Returns numeric field value for the specified protocol context and for the specified record.
     * @param internalRecord is an internal record for which value should be calculated.
     * @param helper is a helper object used to save intermediate data between calls.
     * @return field numeric value.
     */
    double getNumericValue(RDInternalRecord internalRecord, IRDFieldCalculationHelper helper);

    /**
     * Returns array of field identifiers (e.g. names) which should be
     *   calculated before this field calculation.
     * @return identifiers of the fields this field depends on, {@link #NO_FIELD_DEPENDENCIES}
     *   if there are none, or {@link #ALL_FIELD_DEPENDENCIES} if it depends on all other fields.
     */
    @SuppressWarnings("rawtypes")
	Object[] getDependencies();

    /**
     * Returns field calculation helper.
     */
    IRDFieldCalculationHelper createCalculationHelper();
}
