/*
 * Per-record state for RDHistoricalValueField: a circular buffer of past source values whose
 * capacity the field sets when it creates the helper.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.util.array.CircularDoubleArray;

public class RDHistoricalValueFieldHelper implements IRDFieldCalculationHelper
{
	private CircularDoubleArray values;
	
	RDHistoricalValueFieldHelper(int valuesCount)
	{
		values = new CircularDoubleArray(valuesCount);
	}
	
	public Object clone()
	{
		RDHistoricalValueFieldHelper copy;
		try
		{
			copy = (RDHistoricalValueFieldHelper)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Should not happen
			throw new InternalError();
		}
		// Replaces the shallow copy with a cloned buffer, so the copy's history changes
		// independently of the original's.
		copy.values = (CircularDoubleArray)values.clone();
		return copy;
	}

	CircularDoubleArray getValues()
	{
		return values;
	}
}
