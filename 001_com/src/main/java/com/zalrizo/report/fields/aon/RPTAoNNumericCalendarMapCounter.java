package com.zalrizo.report.fields.aon;

/**
 * Long-keyed counter whose single value of 0 is reported as no value, i.e. NaN.
 */
public class RPTAoNNumericCalendarMapCounter extends RPTAoNNumericLongMapCounter {
	public RPTAoNNumericCalendarMapCounter(double multiValue) {
		super(multiValue);
	}

	/**
	 * A single value of 0 is reported as no value (NaN).
	 */
	@Override
	public double getAonValue() {
		double aonValue = super.getAonValue();
		if (aonValue == 0)
			aonValue = Double.NaN;
		return aonValue;
	}
}
