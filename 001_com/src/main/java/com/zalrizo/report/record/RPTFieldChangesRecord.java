/*
 * Extends the light change-tracking record so its tracker is a RPTFieldChangesBitSet. That tracker
 * can also mark every field changed and be iterated over the changed field indices. The superclass
 * builds the tracker through the overridden factory, which is what lets the getter cast safely.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.util.fields.IRPTFieldChanges;
import com.zalrizo.report.util.fields.RPTFieldChangesBitSet;
import com.zalrizo.util.IIntIterator;

public class RPTFieldChangesRecord extends RPTLightFieldChangesRecord
{
    public RPTFieldChangesRecord()
    {
        
    }
    
    public RPTFieldChangesRecord(Object identifier, IRPTRecordContext recordContext)
    {
        super(identifier, recordContext);
    }
    
    protected IRPTFieldChanges createFieldChangesTracker(IRPTRecordContext context)
    {
        return new RPTFieldChangesBitSet(context);
    }
    
    /**
     * The cast succeeds because createFieldChangesTracker here always returns a
     * RPTFieldChangesBitSet, which the superclass stores when the context is set.
     */
    protected IRPTFieldChanges getFieldChangesTracker()
    {
        return (IRPTFieldChanges)super.getFieldChangesTracker();
    }
    
    public void markAllFieldsChanged()
    {
        getFieldChangesTracker().markAllFieldsChanged();
    }
    
    /**
     * Resets the tracker and returns the tracker itself as the iterator, so every caller shares
     * one iteration state and each new call restarts it.
     */
    public IIntIterator getChangedFieldsIterator()
    {
        getFieldChangesTracker().reset();
        return getFieldChangesTracker();
    }
}
