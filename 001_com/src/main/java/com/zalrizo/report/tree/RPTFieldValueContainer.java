/*
 * Record that keeps, for each field, the value it held before the latest set, and reports each set
 * to the tree level data that owns it. prepare sizes the transient old-value arrays by the
 * context's numeric and string field counts. They are indexed by the context's value index rather
 * than the field index, and the numeric ones use the same raw long encoding as longValues_.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.ValueBits;

import java.util.Arrays;

public class RPTFieldValueContainer
    extends RPTDefaultRecord
    implements IRPTFieldValueContainer
{

    public RPTFieldValueContainer()
    {
    }

    public RPTFieldValueContainer(RPTFieldValueContainer src)
    {
        super(src);
    }

    /**
     * @param uid
     * @param context
     */
    public RPTFieldValueContainer(RPTRecordContext context, Object uid)
    {
        super(uid, context);
    }

    public RPTFieldValueContainer(
        RPTRecordContext context,
        IRPTRecord source,
        Object identifier)
    {
        super(identifier, context, source);
    }

    public void setRecordContext(IRPTRecordContext context)
    {
        super.setRecordContext(context);
        // This is computed after the base class stores the context, so notifications go out only
        // when the context is tree level data.
        inTreeLevel = context_ instanceof RPTTreeLevelData;
    }

    protected void prepare()
    {
        super.prepare();
        // Each prepare rebuilds the old-value arrays and drops earlier old values. The setters and
        // old-value accessors rely on these arrays existing.
        oldStringFieldValues = ArrayUtilityFunctions.stringArray(context_.getStringFieldCount());
        oldNumericFieldValues = ArrayUtilityFunctions.longArray(context_.getNumericFieldCount());
    }

    public boolean containsField(Object fieldId)
    { 	 	        
        return context_.getFieldIndex(fieldId) >= 0;
    }
    
    public String toString()
    {
    	StringBuilder str = new StringBuilder();
    	str.append('[');
    	// Field indices cover numeric and string fields together, giving for example "[price =
    	// 1.5; name = x]" for one of each.
    	int fieldsCount = (context_.getNumericFieldCount() + context_.getStringFieldCount());
    	for(int i = 0; i < fieldsCount; i++)
    	{
    		str.append(context_.getFieldIdentifierAt(i)).append(" = ");
    		if (context_.isFieldNumericAt(i))
    			str.append(getNumericFieldValueAt(i));
    		else
    			str.append(getStringFieldValueAt(i));
    		if(i < fieldsCount -1)
    			str.append("; ");
    	}
    	str.append(']');
    	return str.toString();
    }

    /**
     * Returns a copy of this container with its own copies of the old value arrays.
     */
    public Object clone()
    {
        RPTFieldValueContainer clone = (RPTFieldValueContainer) super.clone();
        // The arrays are copied so that old values written through the clone do not change this
        // container.
        if (oldNumericFieldValues != null)
            clone.oldNumericFieldValues = oldNumericFieldValues.clone();
        if (oldStringFieldValues != null)
            clone.oldStringFieldValues = oldStringFieldValues.clone();
        return clone;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof RPTFieldValueContainer))
            return false;

        RPTFieldValueContainer fvc = (RPTFieldValueContainer) o;
        // Only the context and the current values are compared; the uid and old values are
        // ignored.
        return context_.equals(fvc.context_)
            && Arrays.equals(longValues_, fvc.longValues_)
            && Arrays.equals(stringValues_, fvc.stringValues_);
    }

    public double getOldNumericFieldValueAt(int index)
    {
        long nanos = oldNumericFieldValues[context_.getNumericFieldValueIndexAt(index)];
        // The stored long is decoded as nanoseconds or as IEEE double bits depending on the field
        // type, matching setOldNumericFieldValueAt.
        if (Value.isNanosRepresentation(context_.getFieldTypeAt(index)))
            return ValueBits.nanosToDouble(nanos);
        else
            return ValueBits.longBitsToDouble(nanos);
    }

    public void setOldNumericFieldValueAt(double value, int index)
    {
        int valueIndex = context_.getNumericFieldValueIndexAt(index);
        long longValue = Value.isNanosRepresentation(context_.getFieldTypeAt(index))
            ? ValueBits.doubleToNanos(value)
            : ValueBits.doubleToLongBits(value);
        oldNumericFieldValues[valueIndex] = longValue;
    }

    public String getOldStringFieldValueAt(int index)
    {
        index = context_.getStringFieldValueIndexAt(index);
        return oldStringFieldValues[index];
    }

    public void setOldStringFieldValueAt(String value, int index)
    {
        index = context_.getStringFieldValueIndexAt(index);
        oldStringFieldValues[index] = value;
    }

    public boolean setNumericFieldValueAt(double value, int index)
    {
        int valueIndex = context_.getNumericFieldValueIndexAt(index);
        // The current raw value is saved before the base setter runs, even when the new value
        // turns out equal. The base result then tells the level data whether the field changed.
        oldNumericFieldValues[valueIndex] = longValues_[valueIndex];

        boolean result = super.setNumericFieldValueAt(value, index);
        this.notifyFieldValueChanged(index, result);

        return result;
    }

    public boolean setStringFieldValueAt(String value, int index)
    {
        int valueIndex = context_.getStringFieldValueIndexAt(index);
        oldStringFieldValues[valueIndex] = stringValues_[valueIndex];
        
        boolean result = super.setStringFieldValueAt(value, index);
        this.notifyFieldValueChanged(index, result);
        
        return result;
    }

    /**
     * Lets the level data track which fields of its containers changed; this is skipped when the
     * context is not tree level data.
     */
    private void notifyFieldValueChanged(int fieldIndex, boolean changed)
    {
        if (inTreeLevel)
            ((RPTTreeLevelData) context_).markFieldValueContainerAsChanged(fieldIndex, changed);
    }
    
    private transient String[] oldStringFieldValues;
    private transient long[] oldNumericFieldValues;
    private boolean inTreeLevel;
}
