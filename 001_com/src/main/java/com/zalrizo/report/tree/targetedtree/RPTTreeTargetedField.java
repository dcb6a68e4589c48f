/*
 * Targeted tree field that reads its value from a record, finding the field by the record field id
 * stored in the metadata. Its dependencies come from the same metadata. When a record is missing
 * or lacks the field, the numeric getter gives NaN and the string getter gives null.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.targeting.IRPTTargetedFieldMetaData;
import com.zalrizo.report.targeting.RPTTargetingEventSourceDependency;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;

public class RPTTreeTargetedField extends RPTAbstractTargetedTreeField
{

    public RPTTreeTargetedField(IRPTTreeFieldMetaData fieldMetaData)
    {
        super(fieldMetaData);
        // The check runs after the base constructor. It guarantees the cast in
        // getTargetedFieldMetaData.
        if (!(fieldMetaData instanceof IRPTTargetedFieldMetaData))
            throw new IllegalArgumentException
                ("wrong metadata for the targeted field, should be " +
                IRPTTargetedFieldMetaData.class.getName());
    }

    public IRPTTargetedFieldMetaData getTargetedFieldMetaData()
    {
        return (IRPTTargetedFieldMetaData) super.getFieldMetaData();
    }

    @Override
    public RPTTargetingEventSourceDependency[] getTargetingEventSourceDependencies()
    {
        // Returns the array built in the metadata's initialize, or null if initialize has not run.
        return getTargetedFieldMetaData().getTargetingSourceDependencies();
    }

    protected int getFieldIndex(IRPTRecord record, Object fieldId)
    {
        // The index is resolved through the record's own context on each call, so records with
        // different layouts are handled.
        return record.getRecordContext().getFieldIndex(fieldId);
    }


    public double getNumericValueBasedOnRecordFromDataSource(String dataSourceName, IRPTRecord record, RPTNode node,
            RPTTreeElement tree)
    {
        // Stays NaN when the record is null or when the index is negative because the id is not
        // found.
        double value = Double.NaN;
        if (record != null)
        {
            int fldIndex = getFieldIndex(record, getRecordFieldId());
            if (fldIndex >= 0)
            {
                value = record.getNumericFieldValueAt(fldIndex);
            }
        }
        return value;
    }

    public String getStringValueBasedOnRecordFromDataSource(String dataSourceName, IRPTRecord record, RPTNode node,
            RPTTreeElement tree)
    {
        // Stays null in the same cases as the numeric getter.
        String value = null;

        if (record != null)
        {
            int fldIndex = getFieldIndex(record, getRecordFieldId());
            if (fldIndex >= 0)
            {
                value = record.getStringFieldValueAt(fldIndex);
            }
        }
        return value;
    }

    protected Object getRecordFieldId()
    {
        return getTargetedFieldMetaData().getRecordFieldId();
    }
}
