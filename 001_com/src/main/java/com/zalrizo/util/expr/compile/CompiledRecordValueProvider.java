/*
 * Default provider that compiled code calls to read numeric or string values of the current record
 * by field position. The record is set before each evaluation and cleared by purge.
 */
package com.zalrizo.util.expr.compile;

import com.zalrizo.report.record.IRPTRecord;

public class CompiledRecordValueProvider implements ICompiledRecordValueProvider<IRPTRecord>
{
    protected IRPTRecord record_;

    public final void setRecord(IRPTRecord record)
    {
        record_ = record;
    }

    public final double getDoubleProperty(final int argId)
    {
        return record_.getNumericFieldValueAt(argId);
    }

    public final String getStringProperty(final int argId)
    {
        return record_.getStringFieldValueAt(argId);
    }

    public final void purge()
    {
        record_ = null;
    }
}
