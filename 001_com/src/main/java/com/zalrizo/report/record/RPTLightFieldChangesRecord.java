/*
 * Extends the default record so that each successful set of a numeric or string value also marks
 * that field as changed in a tracker. The tracker is rebuilt whenever the record context is set,
 * and it can be reset to forget all marks. Clearing the record resets the tracker after wiping the
 * values, so clearing is not reported as a change.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.util.fields.IRPTLightFieldChanges;

import java.util.Arrays;

/**
 * Implementation of a RPTDefaultRecord that maintains a set of changed fields.
 */
public class RPTLightFieldChangesRecord  extends RPTDefaultRecord implements IRPTRecordUpdateTrackerManager
{
    /**
     * Transient, so it is null after Java deserialization until setRecordContext runs; volatile
     * makes a replaced tracker visible to other threads.
     */
    private transient volatile IRPTLightFieldChanges fieldChangesTracker;
    
    public RPTLightFieldChangesRecord()
    {
        
    }
    
    public RPTLightFieldChangesRecord(Object identifier, IRPTRecordContext recordContext)
    {
        super(identifier, recordContext);
    }
    
    public void setRecordContext(IRPTRecordContext recordContext)
    {
        // A new tracker is built for each context before the superclass call, so marks made under
        // the previous context are dropped.
        fieldChangesTracker = createFieldChangesTracker(recordContext);
        
        super.setRecordContext(recordContext);
    }
    
    protected IRPTLightFieldChanges createFieldChangesTracker(IRPTRecordContext recordContext)
    {
        return new RPTRecordUpdateTracker(recordContext);
    }
    
    protected IRPTLightFieldChanges getFieldChangesTracker()
    {
        return fieldChangesTracker;
    }
    
    public void setFieldChangedAt(int fieldIndex)
    {
        setFieldChangedAtImpl(fieldIndex);
    }
    
    protected final boolean setFieldChangedAtImpl(int fieldIndex)
    {
        return getFieldChangesTracker().setFieldChangedAt(fieldIndex);
    }
    
    public final boolean isFieldChangedAt(int fieldIndex)
    {
        return getFieldChangesTracker().isFieldChangedAt(fieldIndex);
    }
    
    public void markAllFieldsNonChanged()
    {
        resetRecordUpdateTracker();
    }
    
    /**
     * A field is marked changed only when the superclass reports that the value was actually set.
     */
    public boolean setNumericFieldValueAt(double value, int fieldIndex)
    {
        boolean valueSet = super.setNumericFieldValueAt(value, fieldIndex);
        
        if( valueSet )
        {
            setFieldChangedAtImpl(fieldIndex);
        }
        
        return valueSet;
    }
    
    public boolean setStringFieldValueAt(String value, int fieldIndex)
    {
        boolean valueSet = super.setStringFieldValueAt(value, fieldIndex);

        if( valueSet )
        {
            setFieldChangedAtImpl(fieldIndex);
        }
        
        return valueSet;
    }
    
    public void clearAllFields()
    {
        // Numeric values are stored as raw long bits, so the NaN pattern is written in that form.
        Arrays.fill(longValues_, Double.doubleToRawLongBits(Double.NaN));
        Arrays.fill(stringValues_, null);
        
        // Let identifier method handle whatever it needs to handle
        setIdentifier(getIdentifier());
        
        // Runs last so that nothing the wipe or the identifier reset may have marked stays
        // recorded as changed.
        resetRecordUpdateTracker();
    }
    
    public void resetRecordUpdateTracker()
    {
        getFieldChangesTracker().markAllFieldsNonChanged();
    }
}
