/*
 * Creates chart points that all receive this factory's single Value instance as their value
 * container.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.value.Value;

public class RPTChartPointFactory implements IRPTChartPointFactory
{
	Value valueContainer_ = new Value();

	public IRPTChartPoint createChartPoint( IRPTRecord record, double coordinates[], Object label )
	{
		return new RPTChartPoint( record, coordinates, label, valueContainer_ );
	}
}
