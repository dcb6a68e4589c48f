package com.zalrizo.report.targeting;

import com.zalrizo.util.IFieldMetaData;

/**
 * Metadata for IRPTTargetedField.
 */
public interface IRPTTargetedFieldMetaData extends IFieldMetaData {
    
    /** 
     * @return the unique internal identifier in the targeting component for a given field.
     * A field can depend on multiple sources but it can target to only one aggregator record field.
     */
    Object getRecordFieldId();
    
    /** 
     * @return Returns an array of source dependencies for each particular field specifying 
     * a SECOND level data to listen in case if field type is <code>timer</code>.
     * Returns empty array if field does not depend on any source.
     * Returns null if field is default subscribed field representing some abstract event source which is configured
     * separately.
     */
    RPTTargetingEventSourceDependency[] getTargetingSourceDependencies();
    
    /**
     * @return if empty value allowed to write to aggregator
     */
    boolean isAllowToOverrideWithEmptyValue();

}
