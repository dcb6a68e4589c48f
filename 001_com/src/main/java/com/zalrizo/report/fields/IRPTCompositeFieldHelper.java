/*
 * Unpacks a composite field's value from a record into its inner field values, and reports what
 * that unpacking depends on.
 */
package com.zalrizo.report.fields;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.FieldsContainer;

public interface IRPTCompositeFieldHelper {
    public FieldsContainer unpackFieldValues(IRPTRecord record)
            throws RPTCompositeFieldException;

    public Object[] getDependencies();
}
