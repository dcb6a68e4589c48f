/*
 * Abstract base that joins the identifier and parameter-name handling of RPTCalculatorBase to the
 * coordinate calculator interface; concrete subclasses such as RPTFieldValueCalculator supply the
 * computation.
 */
package com.zalrizo.report.chart.calculators;

import com.zalrizo.report.chart.IRPTCoordinateCalculator;

public abstract  class RPTCoordinateCalculatorBase extends RPTCalculatorBase implements IRPTCoordinateCalculator
{
	protected RPTCoordinateCalculatorBase(Object identifier, Object[] paremeterNames)
	{
		super(identifier, paremeterNames);
	}
}
