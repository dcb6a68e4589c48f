/*
 * Fixed-size ring buffer of numbers that overwrites its oldest entry once full. It also holds an
 * average that callers set and read; the helper never computes it. A clone gets its own copy of
 * the array.
 */
package com.zalrizo.recorddata.fields;

import java.util.Arrays;

public class RDNumericValueListHelper implements IRDFieldCalculationHelper
{	
	protected int oldestValueIndex_;
	protected int newestValueIndex_;
	protected int listSize_ = 0;
	protected double [] values_;
	protected double avgValue_;
	
	public RDNumericValueListHelper(int listSize)
	{
		oldestValueIndex_ = 0;
		// -1 means empty; the first addValue moves it to index 0.
		newestValueIndex_ = -1;
		values_ = new double [listSize];
		Arrays.fill(values_, 0.0);
	}

	public Object clone()
	{
		RDNumericValueListHelper copy;
		try
		{
			copy = (RDNumericValueListHelper)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Should not happen
			throw new InternalError();
		}
		copy.oldestValueIndex_ = oldestValueIndex_;
		copy.newestValueIndex_ = newestValueIndex_;
		copy.listSize_ = listSize_;
		copy.values_ = values_.clone();
		copy.avgValue_ = avgValue_;
		return copy;
	}
	
	public double getAvgValue()
	{
		return avgValue_;
	}

	public void setAvgValue(double avgValue)
	{
		avgValue_ = avgValue;
	}

	public void addValue(double value)
	{
		// When full, the oldest slot is the one about to be overwritten, so it moves on first.
		// With capacity 3 holding a, b, c, adding d writes slot 0 and the oldest becomes b in slot
		// 1. Capacity must be positive, since with 0 the write indexes an empty array.
		if (listSize_ == values_.length)
		{
			oldestValueIndex_++;
			if (oldestValueIndex_ >= values_.length)
			{
				oldestValueIndex_ = 0;
			}
		}
		newestValueIndex_++;
		if (newestValueIndex_ >= values_.length)
		{
			newestValueIndex_ = 0;
		}
		values_[newestValueIndex_] = value;
		if (listSize_ < values_.length)
		{
			listSize_++;
		}
	}

	public double getNewestValue()
	{
		if (newestValueIndex_ < 0)
		{
			return Double.NaN;
		}
		return values_[newestValueIndex_];
	}
	
	public double getOldestValue()
	{
		// On an empty list this returns the 0.0 fill value, while getNewestValue returns NaN.
		return values_[oldestValueIndex_];
	}
	
	public int getListSize()
	{
		return listSize_;
	}
}
