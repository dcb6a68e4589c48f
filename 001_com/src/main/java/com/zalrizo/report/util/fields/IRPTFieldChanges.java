package com.zalrizo.report.util.fields;

import com.zalrizo.util.iterator.IIntResettableSizedIterator;

// Interface that describes changed fields in the execution context of the report.
public interface IRPTFieldChanges extends IRPTLightFieldChanges, IIntResettableSizedIterator
{
    /** Returns true if record had any changes */
    boolean wereFieldsChanged();
    
    /** Changes all fields of a record to be marked as "Changed" */
    void markAllFieldsChanged();

    /** Number of changed numeric fields in a record */
    int getChangedNumericFieldCount();
    /** Number of changed string fields in a record */
    int getChangedStringFieldCount();
    
    // Returns a field index by changed field number.
    // @param number a sequence number of the changed field
    // @return field index
    // It is an index obtained from the record context for the specified field.
    int getChangedFieldIndexInRecord(int number);
}
