/*
 * Feeds an array of report records to JasperReports as rows: next advances a cursor, and
 * getFieldValue reads a named field from the current record. A field value becomes display text,
 * which is swapped for a value description when the field's metadata lists one. Numeric fields
 * without a description are returned as doubles.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * JRDataSource implementation
 */
public class RPTDataSource implements JRDataSource
{
    /*
	 * Inner variables
	 */
    private IRPTRecord[] records;
    private IFieldsMetaData fieldsMetaData;
    /**
     * This buffer is reused to format numeric fields by their declared type before the description
     * lookup.
     */
    private Value numericValue = new Value();
    /**
     * Cursor into records; it starts at -1 so the first next call selects record 0.
     */
    private int recordIndex;

    
    /*
     * Public methods   
     */
	
    public RPTDataSource(IRPTRecord[] records, IFieldsMetaData fieldsMetaData)
    {
        if (records == null)
            throw new NullPointerException("records");
        this.records = records;
        this.fieldsMetaData = fieldsMetaData;
        recordIndex = -1;
    }

    /*
     * Used in JR report
     * (non-Javadoc)
     * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    public Object getFieldValue(JRField jrField) throws JRException
    {
        String fieldName = jrField.getName();
        Object fieldValue = null;
        IRPTRecordContext context = records[recordIndex].getRecordContext();
        int fieldIndex = context.getFieldIndex(fieldName);
        // A field name unknown to the record context leaves the result null.
        if (fieldIndex >= 0)
        {
            String textValue;
            if (context.isFieldNumericAt(fieldIndex))
            {
                numericValue.setType(context.getFieldTypeAt(fieldIndex));
                numericValue.setValue(records[recordIndex].getNumericFieldValueAt(fieldIndex));
                textValue = numericValue.stringValue();
            }
            else
                textValue = records[recordIndex].getStringFieldValueAt(fieldIndex); 

            // extract field value metadata
            IFieldMetaData metaData = fieldsMetaData != null ? fieldsMetaData.getFieldMetaDataById(fieldName) : null;

            // obtain field value description (if any)
            String valueDescription = null;
            if (metaData != null)
                valueDescription = metaData.hasValues() ? (String)metaData.getValueDescription(textValue) : null;

            // Worked case: a NaN numeric field whose metadata has a values list but no matching
            // description yields an empty string. A plain numeric field yields the boxed double,
            // even when it is NaN.
            if (valueDescription == null && context.isFieldNumericAt(fieldIndex))
            {
                double value = records[recordIndex].getNumericFieldValueAt(fieldIndex);

                // replace "not defined" values by "" for better readability of reports
                fieldValue = Double.isNaN(value) && metaData != null && metaData.hasValues() ? (Object)"" : (Object)value;
            }
            else
                fieldValue = valueDescription != null ? (Object)valueDescription : (Object)textValue;
        }
	    return fieldValue;
    }

    /*
     * Used in JR report
     * (non-Javadoc)
     * @see net.sf.jasperreports.engine.JRDataSource#next()
     */
    public boolean next() throws JRException
    {
	    // With three records, calls return true for indices 0, 1 and 2, then false. getFieldValue
	    // is only valid after a true result.
	    if (recordIndex + 1 < records.length)
	    {
            recordIndex++;
	        return true;
	    }
	    return false;
    }
}
