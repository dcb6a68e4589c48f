/*
 * Maps each header to a field, typing it from the fields metadata, and converts each data row into
 * a flat record whose numeric fields are parsed as doubles.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;

import java.util.List;

public class RPTDemoDefaultRecordConverter implements IRPTDemoRecordConverter
{
    /**
     * Counter behind the record identifiers. It belongs to the converter instance, so numbering
     * continues across every reply and adapter that share it.
     */
    protected long NextRecordNumber_ = 0;

    private IFieldsMetaData fieldsMetaData;

    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData)
    {
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * Field ids are the header texts in order, and valueList is not read. Headers without metadata
     * get the default type, and so do all headers when no metadata was set. For headers [Name,
     * Price] with only Price known, the types are [3, Price's metadata type].
     */
    public IRPTRecordContext convertContext(List headerList, List valueList)
    {
        int count = headerList.size();
        Object contextIds[] = new Object[count];
        int contextTypes[] = new int[count];

        for (int index = 0; index < count; ++index)
        {
            contextIds[index] = headerList.get(index);

            IFieldMetaData metaData = fieldsMetaData != null ? fieldsMetaData.getFieldMetaDataById(contextIds[index]) : null;
            if (metaData != null)
            {
                contextTypes[index] = metaData.getType();
            }
            else
            {
                // default field type when no meta data is known
                contextTypes[index] = 3;
            }
        }

        return new RPTRecordContext(contextIds, contextTypes);
    }

    /**
     * Reads one value per context field, at the same position. Numeric fields go through
     * Double.parseDouble, which throws NumberFormatException on text such as an empty cell. The
     * value list must hold at least as many entries as the context has fields.
     */
    public IRPTRecord convertRecord(IRPTRecordContext context, List valueList)
    {
        Object recordIdentifier = createRecordIdentifier();
        RPTDefaultRecord record = new RPTDefaultRecord(recordIdentifier, (RPTRecordContext)context);

        int count = context.getNumericFieldCount() + context.getStringFieldCount();
        for (int index = 0; index < count; ++index)
        {
            String stringValue = (String)valueList.get(index);
            if (context.isFieldNumericAt(index))
            {
                double numericValue = Double.parseDouble(stringValue);
                record.setNumericFieldValueAt(numericValue, index);
            }
            else
            {
                record.setStringFieldValueAt(stringValue, index);
            }
        }

        return record;
    }

    public RPTRecordEventContext createEventContext(IRPTRecordContext context)
    {
        return new RPTRecordEventContext(context);
    }

    public RPTRecordEvent createEvent(Object source, RPTRecordEventContext eventContext, IRPTRecord record)
    {
        return new RPTRecordEvent(source, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, record, false);
    }

    protected Object createRecordIdentifier()
    {
        // Yields ID: 0, ID: 1 and so on.
        return "ID: " + NextRecordNumber_++;
    }
}
