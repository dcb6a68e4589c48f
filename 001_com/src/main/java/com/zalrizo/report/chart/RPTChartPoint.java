/*
 * A chart point built from a record. Coordinates and the label are stored as given, while
 * parameters are read live from the record's fields through a shared value filler.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.util.value.Value;

public class RPTChartPoint implements IRPTChartPoint {

    private Object identifier;
    /**
     * The filler is static, so every point uses the same one; each getParameterValue call sets its
     * record and then clears it.
     */
    private static RPTRecordFieldValueFiller fieldValueFiller = new RPTRecordFieldValueFiller();
    private double[] coordinates;
    private Object label;
    private IRPTRecord record;
    private Value value;

    public RPTChartPoint(IRPTRecord record, double[] coordinates, Object label, Value value) {
        this.identifier = record.getIdentifier();
        this.coordinates = coordinates;
        this.label = label;
        this.record = record;
        this.value = value;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public int getCoordinateCount() {
        return coordinates.length;
    }

    public double getCoordinateValueAt(int index) {
        return coordinates[index];
    }

    public Object getLabel() {
        return label;
    }

    /**
     * Counts numeric plus string fields, so three numeric and two string fields give five
     * parameters.
     */
    public int getParameterCount() {
        return record.getRecordContext().getNumericFieldCount() + record.getRecordContext().getStringFieldCount();
    }

    public Object getParameterIdentifierAt(int index) {
        return record.getRecordContext().getFieldIdentifierAt(index);
    }


    public Object getParameterValue(Object identifier) {
        try{
            // The finally block clears the record even if fillValue throws, so the static filler
            // keeps no reference to this record.
            fieldValueFiller.setRecord(record);
            if(fieldValueFiller.fillValue(identifier, value))
            {
                // Returns the Value object passed in at construction, refilled by this call, not a
                // new object.
                return value;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            fieldValueFiller.setRecord(null);
        }
    }
}
