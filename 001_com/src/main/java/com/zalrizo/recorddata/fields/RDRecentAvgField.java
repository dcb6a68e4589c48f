/*
 * Keeps a running average of another field's most recent values, up to a configured count. The
 * per-field helper stores the recent values, the newest value and the last average, so each call
 * only adjusts a running sum. A new value is counted only when its bits differ from the newest
 * stored one; otherwise the stored average is returned unchanged.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.util.GlobalSystem;

public class RDRecentAvgField extends RDFieldBase {
	public RDRecentAvgField(RDFieldMetaData metaData) {
		super(metaData);
	}

	@Override
	public double getNumericValue(RDInternalRecord record, IRDFieldCalculationHelper helper) {
		try {
			RDNumericValueListHelper dataHelper = (RDNumericValueListHelper)helper;
			IRDRecordContext context = record.getContext();
			// The averaged field is found by its tag in the record's context. An unknown field
			// (negative index) or a window of zero returns 0.0 without touching the helper.
			int fieldToAveragePosition = context.getFieldIndex(context.getFieldTag(((RDRecentAvgFieldMetaData)metaData_).getFieldToAvg()));
			if (fieldToAveragePosition < 0 || ((RDRecentAvgFieldMetaData)metaData_).getNumOfRecentValuesToAvg() <= 0)
				return 0.0;
			double currentAverage;
			double currentValue = record.getNumericFieldValueAt(fieldToAveragePosition);
			currentAverage = dataHelper.getAvgValue();
			double newSum;
			// Bits are compared rather than doubles, so a repeated NaN counts as a repeat and -0.0
			// counts as different from 0.0. A real repeat of the same number is also skipped, not
			// averaged in again.
			if (Double.doubleToLongBits(dataHelper.getNewestValue()) != Double.doubleToLongBits(currentValue)) { // the average is recalculated only for new values
				// The sum is rebuilt from average times count. With window 3, values 2,4,6
				// (average 4, sum 12) and a new value 9, the sum is 12-2+9=19 and the new average
				// is 19/3 ≈ 6.33.
				newSum = currentAverage * dataHelper.getListSize();
				if (dataHelper.getListSize() == ((RDRecentAvgFieldMetaData)metaData_).getNumOfRecentValuesToAvg())
					newSum = newSum - dataHelper.getOldestValue();
				newSum += currentValue;
				dataHelper.addValue(currentValue);
				// The divisor is the list size after addValue, so a part-full window averages only
				// the values it holds.
				currentAverage = newSum/dataHelper.getListSize();
				dataHelper.setAvgValue(currentAverage);
			}
			return currentAverage;
		}
		catch (Throwable e) {
			// Any failure, including a wrong helper type, is logged and turns into NaN instead of
			// being thrown.
			GlobalSystem.getLogFacility().error().write(e);
			return Double.NaN; 
		}
	}

	@Override
	public Object[] getDependencies() {
		return new Object[] {((RDRecentAvgFieldMetaData)metaData_).getFieldToAvg()};
	}

	@Override
	public IRDFieldCalculationHelper createCalculationHelper() {
		return new RDNumericValueListHelper(((RDRecentAvgFieldMetaData)metaData_).getNumOfRecentValuesToAvg());
	}
}
