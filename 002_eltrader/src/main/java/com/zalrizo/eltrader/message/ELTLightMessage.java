/*
 * A light message that keeps field values in two maps keyed by tag, one for doubles and one for
 * strings. It answers only the flat field-access part of the several message interfaces it
 * implements. The report-type checks and every subgroup operation throw
 * UnsupportedOperationException. Tags are walked through a compound iterator over the numeric
 * keys, then the string keys.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.iterator.CompoundIntIterator;
import com.zalrizo.util.map.IntToDoubleHashMap;
import com.zalrizo.util.map.IntToObjectHashMap;

import javax.annotation.CheckForNull;

public class ELTLightMessage implements IELTExecutionReport, IELTMessage, IELTOrderCancelReplaceRequest,
        IELTOrderCancelRequest, IELTOrderSingle {

    /**
     * Neither setter removes the tag from the other map, so one tag can hold both a number and a
     * string.
     */
    private IntToDoubleHashMap numericValues = new IntToDoubleHashMap();
    private IntToObjectHashMap<String> stringValues = new IntToObjectHashMap();

    @Override
    public IIntIterator getTagsIterator() {
        return new CompoundIntIterator(
                new IIntIterator[]{numericValues.intKeyIterator(), stringValues.intKeyIterator()});
    }

    @Override
    public boolean isFieldSet(int tag) {
        return numericValues.containsKey(tag) || stringValues.containsKey(tag);
    }

    @Override
    @CheckForNull
    public ELTValue getFieldValueIfSet(int tag) {
        // When a tag is in both maps, the numeric entry wins and the string is never returned
        // here.
        if (numericValues.containsKey(tag)) {
            // numeric value type
            ELTValue value = new ELTValue(2);
            value.setValue(getNumericFieldValue(tag));
            return value;
        }
        if (stringValues.containsKey(tag)) {
            // string value type
            ELTValue value = new ELTValue(3);
            value.setValue(getStringFieldValue(tag));
            return value;
        }
        // Null when the tag is in neither map, which is why the method is marked @CheckForNull.
        return null;
    }

    @Override
    public String getStringFieldValue(int fieldTag) {
        return stringValues.get(fieldTag);
    }

    @Override
    public void setStringFieldValue(int fieldTag, String fieldValue) {
        stringValues.put(fieldTag, fieldValue);
    }

    @Override
    public double getNumericFieldValue(int fieldTag) {
        // Check isFieldSet first, because the result for a missing tag is whatever
        // IntToDoubleHashMap.get returns.
        return numericValues.get(fieldTag);
    }

    @Override
    public void setNumericFieldValue(int fieldTag, double fieldValue) {
        numericValues.put(fieldTag, fieldValue);
    }

    @Override
    public boolean isOrderConfirmation() {
        // This and the other report-type checks below cannot be answered from plain tag values and
        // always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOrderReplaceReport() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOrderCancelReport() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOrderRejectReport() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOrderFillReport() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOrderFillCorrection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isExecutionReportCancel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRestatement() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IELTMessageSubgroup addSubgroup(int subgroupID) {
        // Subgroups are not stored, so this and each subgroup method below always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSubgroupCount(int baseFieldTag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IELTMessageSubgroup getSubgroupAt(int subgroupID, int sequence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeSubgroupAt(int subgroupID, int sequence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeSubgroups(int subgroupID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "ELTLightMessage{" +
                "numericValues_=" + numericValues +
                ", stringValues_=" + stringValues +
                '}';
    }
}
