/*
 * Static helpers convert between report record types and utility record types. Conversions toward
 * utility types check instanceof and reuse the object when it already fits. Otherwise they build a
 * default record or update. Conversions toward report types only cast, so an object that does not
 * implement the report interface causes a ClassCastException.
 */
package com.zalrizo.report.api.impl;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.IRecord;
import com.zalrizo.util.IRecordUpdate;

/**
 * Converts report record interfaces to utility record interfaces and vice versa where
 * appropriate.
 */
public class RPTRecordConverter
{
	public static IRecord convertRecord(IRPTRecord source)
	{
		if (source instanceof IRecord)
		{
			return (IRecord) source;
		}
		else
		{
			return new RPTDefaultRecord(source);
		}
	}

	public static IRPTRecord convertRecord(IRecord source)
	{
		// A plain cast; no wrapper is created in this direction.
		return (IRPTRecord) source;
	}

	public static IRPTRecordUpdate convertRecordUpdate(IRecordUpdate source)
	{
		return (IRPTRecordUpdate) source;
	}

	public static IRecordUpdate convertRecordUpdate(IRPTRecordUpdate source)
	{
		if (source instanceof IRecordUpdate)
		{
			return (IRecordUpdate) source;
		}

		// A report update that is not already a utility update creates its own default update.
		return source.createDefaultUpdate();
	}

	public static IRecordUpdate convertRecordUpdate(IRPTRecord source)
	{
		if (source instanceof IRecordUpdate)
		{
			return (IRecordUpdate) source;
		}

		// The update covers every field of the record, split into numeric and string parts. For
		// example, 3 fields with field 1 a string give numericFieldIndexes [0, 2] and
		// stringFieldIndexes [1].
		IRPTRecordContext context = source.getRecordContext();
		int numericFieldCount = context.getNumericFieldCount();
		int stringFieldCount = context.getStringFieldCount();
		int fieldCount = numericFieldCount + stringFieldCount;
		int[] stringFieldIndexes = ArrayUtilityFunctions.intArray(stringFieldCount);
		int[] numericFieldIndexes = ArrayUtilityFunctions.intArray(numericFieldCount);
		double[] numericFieldValues = ArrayUtilityFunctions.doubleArray(numericFieldCount);
		String[] stringFieldValues = ArrayUtilityFunctions.stringArray(stringFieldCount);

		int numericFieldIndex = 0;
		int stringFieldIndex = 0;

		// The counts from the context must match what isFieldNumericAt reports over the first
		// fieldCount fields; otherwise an index runs past its array.
		for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++)
		{
			if (context.isFieldNumericAt(fieldIndex))
			{
				numericFieldIndexes[numericFieldIndex] = fieldIndex;
				numericFieldValues[numericFieldIndex] = source.getNumericFieldValueAt(fieldIndex);
				numericFieldIndex += 1;
			}
			else
			{
				stringFieldIndexes[stringFieldIndex] = fieldIndex;
				stringFieldValues[stringFieldIndex] = source.getStringFieldValueAt(fieldIndex);
				stringFieldIndex += 1;
			}
		}

		// The source record is passed along with its identifier and context alongside the field
		// arrays.
		return new RPTDefaultRecordUpdate(source.getIdentifier(), numericFieldIndexes, stringFieldIndexes, numericFieldValues, stringFieldValues, source, context);
	}
}
