/*
 * Converts table rows into time-series records. The header row must start with Timestamp, followed
 * by groups that each open with an Entity column and hold that entity's data fields.
 * convertContext reads entity names from the first data row and field names and types from the
 * first group only. It builds a one-field date context and a per-entity field context.
 * convertRecord then walks each row by the same layout, parsing calendar fields from yyyyMMdd text
 * and other numeric fields as doubles.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.timeseries.IRPTTimeSeriesRecord;
import com.zalrizo.report.timeseries.RPTTimeSeriesRecord;
import com.zalrizo.report.timeseries.RPTTimeSeriesRecordContext;
import com.zalrizo.report.timeseries.RPTTimeSeriesRecordEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RPTDemoTimeSeriesRecordConverter implements IRPTDemoRecordConverter
{
    protected static final String DATE_FIELD_NAME   = "Timestamp";
    protected static final String ENTITY_FIELD_NAME = "Entity";
    /**
     * Counter for record identifiers, shared by every reply this instance converts.
     */
    protected long NextRecordNumber_ = 0;

    private IFieldsMetaData fieldsMetaData;
    /**
     * Pattern used for every calendar-typed field, common or per entity; parsed dates become epoch
     * milliseconds.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Null is rejected because convertContext reads field types from the metadata without a null
     * check, so this must run before convertContext.
     */
    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData)
    {
        if (fieldsMetaData == null)
        {
            throw new IllegalArgumentException("Fields meta data cannot be null");
        }
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * Walks the headers by position: index 0 must be Timestamp, index 1 must be Entity, and from
     * index 2 on each Entity header starts a new entity named by the value in that column. Field
     * headers are recorded only while the first entity is open, and fields of later groups are
     * skipped. For headers [Timestamp, Entity, Open, Close, Entity, Open, Close] and values [d, A,
     * 1, 2, B, 3, 4], the entities are [A, B] and the fields are [Open, Close].
     */
    public IRPTRecordContext convertContext(List headerList, List valueList)
    {
        int count = headerList.size();

        // Fewer than three headers cannot hold Timestamp, one Entity and a data field. The value
        // list must be at least as long as the header list.
        if (count < 3)
        {
            throw new IllegalArgumentException("Meta data must have first 2 fields: " + DATE_FIELD_NAME + " and " + ENTITY_FIELD_NAME + ", plus at least one data field");
        }

        // Arrays are sized by the header count as an upper bound and trimmed to their filled
        // length below.
        String[] entityNames = new String[count];
        String[] fieldNames  = new String[count];
        int[] fieldTypes = new int[count];

        String headerText = null;
        String valueText = null;

        int entityCount = 0;
        int fieldCount  = 0;
        for (int index = 0; index < count; ++index)
        {
            headerText = (String)headerList.get(index);
            valueText  = (String)valueList.get(index);

            if (index > 0)
            {
                if (index > 1)
                {
                    if (ENTITY_FIELD_NAME.equals(headerText))
                    {
                        entityNames[entityCount] = valueText;
                        ++entityCount;
                    }
                    else if (entityCount == 1) // after first entity
                    {
                        fieldNames[fieldCount] = headerText;
                        IFieldMetaData metaData = fieldsMetaData.getFieldMetaDataById(headerText);
                        if (metaData != null)
                        {
                            fieldTypes[fieldCount] = metaData.getType();
                        }
                        else
                        {
                            // default field type when no meta data is known
                            fieldTypes[fieldCount] = 3;
                        }
                        ++fieldCount;
                    }
                }
                else
                {
                    if (!ENTITY_FIELD_NAME.equals(headerText))
                    {
                        throw new IllegalArgumentException("Second field has to be " + ENTITY_FIELD_NAME);
                    }
                    else
                    {
                        entityNames[entityCount] = valueText;
                        ++entityCount;
                    }
                }
            }
            else
            {
                if (!DATE_FIELD_NAME.equals(headerText))
                {
                    throw new IllegalArgumentException("First field has to be " + DATE_FIELD_NAME);
                }
            }
        }

        String[] onlyEntityNames = new String[entityCount]; 
        String[] onlyFieldNames  = new String[fieldCount];
        int[] onlyFieldTypes = new int[fieldCount];

        System.arraycopy(entityNames, 0, onlyEntityNames, 0, entityCount);
        System.arraycopy(fieldNames, 0, onlyFieldNames, 0, fieldCount);
        System.arraycopy(fieldTypes, 0, onlyFieldTypes, 0, fieldCount);

        // Timestamp gets its own one-field common context; every other recorded field goes into
        // the per-entity context.
        RPTRecordContext dateOnlyRecordContext = new RPTRecordContext(new String[] {DATE_FIELD_NAME}, 6);
        RPTRecordContext fieldOnlyRecordContext = new RPTRecordContext(onlyFieldNames, onlyFieldTypes);
        return new RPTTimeSeriesRecordContext(onlyEntityNames, dateOnlyRecordContext, fieldOnlyRecordContext);
    }

    /**
     * Fills the common fields from the first columns of the row, then every entity's fields from
     * its group, using the layout convertContext checked. The context must be the time-series
     * context that convertContext returns, or the cast fails.
     */
    public IRPTRecord convertRecord(IRPTRecordContext context, List valueList)
    {
        RPTTimeSeriesRecordContext timeSeriesContext = (RPTTimeSeriesRecordContext)context;
        Object recordIdentifier = createRecordIdentifier();

        RPTTimeSeriesRecord record = new RPTTimeSeriesRecord(recordIdentifier, timeSeriesContext);

        IRPTRecordContext fieldOnlyRecordContext = timeSeriesContext.getEntityRecordContext();
        IRPTRecordContext dateOnlyRecordContext = timeSeriesContext.getCommonRecordContext();
        int entityCount = timeSeriesContext.getEntityCount();
        // fieldCount counts the common fields, one when the context came from convertContext;
        // fieldCount2 counts the fields of each entity.
        int fieldCount  = dateOnlyRecordContext.getNumericFieldCount() + dateOnlyRecordContext.getStringFieldCount();
        int fieldCount2 = fieldOnlyRecordContext.getNumericFieldCount() + fieldOnlyRecordContext.getStringFieldCount();

        int index = 0;
        for (index = 0; index < fieldCount; ++index)
        {
            String stringValue = (String)valueList.get(index);
            if (dateOnlyRecordContext.isFieldNumericAt(index))
            {
                double value = 0;
                // Calendar-typed fields are parsed with the yyyyMMdd pattern; text that does not
                // parse is logged and stored as NaN. Other numeric common fields use
                // Double.parseDouble without that fallback.
                if (Value.isCalendarRepresentation(dateOnlyRecordContext.getFieldTypeAt(index)))
                {
                    try
                    {
                        Date date = this.dateFormat.parse(stringValue);
                        if (date != null)
                        {
                            value = date.getTime();
                        }
                        else
                        {
                            value = Double.NaN;
                        }
                    }
                    catch (ParseException e)
                    {
                        GlobalSystem.getLogFacility().error().write(e);
                        value = Double.NaN;
                    }
                }
                else
                {
                    value = Double.parseDouble(stringValue);
                }

                record.setCommonNumericFieldValueAt(index, value);
            }
            else
            {
                record.setCommonStringFieldValueAt(index, stringValue);
            }
        }

        for (int entityIndex = 0; entityIndex < entityCount; ++entityIndex)
        {
            for (int fieldIndex = 0; fieldIndex < fieldCount2; ++fieldIndex)
            {
                // Each group spans fieldCount2 fields plus its own Entity column. The final +1
                // skips the first group's Entity column, and fieldCount skips the common columns.
                // With one common field and two fields per entity, entity 0 field 0 reads index 2,
                // and entity 1 field 1 reads 1*3 + 1 + 1 + 1 = 6, matching the row [d, A, 1, 2, B,
                // 3, 4].
                int valueIndex = entityIndex * (fieldCount2 + 1) + fieldIndex + fieldCount + 1;

                String stringValue = (String)valueList.get(valueIndex);
                if (fieldOnlyRecordContext.isFieldNumericAt(fieldIndex))
                {
                    double value = 0;
                    if (Value.isCalendarRepresentation(fieldOnlyRecordContext.getFieldTypeAt(fieldIndex)))
                    {
                        try
                        {
                            Date date = this.dateFormat.parse(stringValue);
                            if (date != null)
                            {
                                value = date.getTime();
                            }
                            else
                            {
                                value = Double.NaN;
                            }
                        }
                        catch (ParseException e)
                        {
                            GlobalSystem.getLogFacility().error().write(e);
                            value = Double.NaN;
                        }
                    }
                    else
                    {
                        // A null cell, or NaN in any letter case, becomes NaN; other text goes to
                        // Double.parseDouble, which throws NumberFormatException if it is not a
                        // number.
                        value = stringValue == null || stringValue.equalsIgnoreCase("NaN") ? Double.NaN : Double.parseDouble(stringValue);
                    }

                    record.setEntityNumericFieldValueAt(entityIndex, fieldIndex, value);
                }
                else
                {
                    record.setEntityStringFieldValueAt(entityIndex, fieldIndex, stringValue);
                }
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
        // The record is cast to a time-series record, so it must come from convertRecord.
        return new RPTTimeSeriesRecordEvent(source, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, (IRPTTimeSeriesRecord)record, false);
    }

    protected Object createRecordIdentifier()
    {
        // Identifiers run ID: 0, ID: 1 and so on for each instance.
        return "ID: " + NextRecordNumber_++;
    }
}
