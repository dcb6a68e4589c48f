/*
 * Abstract base that joins the identifier and parameter-name handling of RPTCalculatorBase to the
 * label calculator interface.
 */
package com.zalrizo.report.chart.calculators;

import com.zalrizo.report.chart.IRPTLabelCalculator;

public abstract class RPTLabelCalculatorBase extends RPTCalculatorBase implements IRPTLabelCalculator
{
	protected RPTLabelCalculatorBase(Object identifier, Object[] paremeterNames)
	{
		super(identifier, paremeterNames);
	}
}
