/*
 * Value provider for low-level access. Compiled code calls its getters with a field index, and
 * they read the current record by index. setRecord must come before evaluation and purge
 * afterwards.
 */
package com.zalrizo.util.expr.compile;

import com.zalrizo.report.record.IRPTLowLevelRecord;

public class CompiledLowLevelRecordValueProvider implements ICompiledRecordValueProvider<IRPTLowLevelRecord>
{
    private IRPTLowLevelRecord record;

    public void setRecord(IRPTLowLevelRecord record)
    {
        this.record = record;
    }

    public final double getDoubleProperty(final int id)
    {
        return record.getNumericFieldValueByIndex(id);
    }

    public final String getStringProperty(final int id)
    {
        return record.getStringFieldValueByIndex(id);
    }

    public void purge()
    {
        this.record = null;
    }
}
