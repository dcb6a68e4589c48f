package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.array.CircularDoubleArray;

/**
 * Special field that contains difference of current value of some other RD field and 
 * the value of the same field several seconds ago. Values of the source field on limited time 
 * interval are kept for that purpose.   
 */
public class RDHistoricalValueField extends RDFieldBase implements IRDTimedField
{
	/**
	 * RDField constructor.
	 * @param metaData is a field meta data.
	 */
	public RDHistoricalValueField(RDFieldMetaData metaData)
	{
		super(metaData);
	}

	public double getNumericValue(RDInternalRecord internalRecord, IRDFieldCalculationHelper helper)
	{
		// NaN is returned when the source field is not in the record context or when anything
		// fails.
		double retVal = Double.NaN;
		try 
		{
			RDHistoricalValueFieldMetaData fieldMetadata = (RDHistoricalValueFieldMetaData)metaData_;
			IRDRecordContext context = internalRecord.getContext();
			int sourceTag = context.getFieldTag(fieldMetadata.getFieldToKeep());
			int sourceIndex = context.getFieldIndex(sourceTag);
			if (sourceIndex >= 0)
			{
				double sourceValue = internalRecord.getNumericFieldValueAt(sourceIndex);
				// The helper must be the one from createCalculationHelper; any other type fails
				// the cast and yields NaN.
				CircularDoubleArray values = ((RDHistoricalValueFieldHelper)helper).getValues();
				// add returns the value it displaces, so the result is the value from about one
				// time span ago.
				retVal = values.add(sourceValue);
				if (fieldMetadata.getShowDifference())
				{
					// With showDifference, the result is current minus old; otherwise it is the
					// old value itself.
					retVal = sourceValue - retVal;
				}
			}
		}
		catch (Throwable t)
		{
			GlobalSystem.getLogFacility().error().write(t);
		}
		return retVal;
	}

	public Object[] getDependencies()
	{
		return IRDField.NO_FIELD_DEPENDENCIES;
	}

	public long getInterval()
	{
    	RDHistoricalValueFieldMetaData metadata = (RDHistoricalValueFieldMetaData)metaData_;
    	int updateIntervalSecs =  metadata.getUpdateInterval();
		// Seconds are converted to milliseconds, for example 10 gives 10000.
		return updateIntervalSecs * 1000;
	}
	
	public IRDFieldCalculationHelper createCalculationHelper()
	{
    	RDHistoricalValueFieldMetaData metadata = (RDHistoricalValueFieldMetaData)metaData_;
    	// Slot count is span over interval, for example 60 / 10 = 6; the interval never exceeds
    	// the span, so it is at least 1.
    	int valuesCount = metadata.getTimeSpan() / metadata.getUpdateInterval();
		return new RDHistoricalValueFieldHelper(valuesCount);
	}
}
