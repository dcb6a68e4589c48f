/*
 * Computes a chart coordinate by reading one numeric field from a record, the field named by the
 * fieldId parameter, which is the single parameter name it declares to the superclass; the result
 * is NaN whenever the value cannot be reached.
 */
package com.zalrizo.report.chart.calculators;

import com.zalrizo.report.chart.IRPTCoordinateCalculatorParameters;
import com.zalrizo.report.record.IRPTRecord;

public class RPTFieldValueCalculator extends RPTCoordinateCalculatorBase
{
	public final static String IDENTIFIER = "FieldValueCalculator";
	public final static String PARAMETER_FIELD_ID = "fieldId";

	public RPTFieldValueCalculator()
	{
		super(IDENTIFIER, new String[] {PARAMETER_FIELD_ID});
	}

	public double calculateCoordinate(IRPTRecord record, IRPTCoordinateCalculatorParameters parameters)
	{
		double retVal = Double.NaN;
		Object fieldId = parameters.getParameterValue(PARAMETER_FIELD_ID);
		if (fieldId != null) {
			// Only a non-negative index is read; otherwise NaN stays the result.
			int idx = record.getRecordContext().getFieldIndex(fieldId);
			if (idx >= 0)
				retVal = record.getNumericFieldValueAt(idx);
		}
		return retVal;
	}
}
