/*
 * Gives each chart calculator an identifier on top of the parameter names handled by
 * RPTCalculatorParameters, and makes two calculators equal when their identifiers are equal.
 */
package com.zalrizo.report.chart.calculators;

import com.zalrizo.report.chart.RPTCalculatorParameters;

public abstract class RPTCalculatorBase extends RPTCalculatorParameters
{
	private Object identifier;

	protected RPTCalculatorBase(Object identifier, Object[] paremeterNames)
	{
		super(paremeterNames);

		this.identifier = identifier;
	}

	public Object getIdentifier()
	{
		return identifier;
	}

	/**
	 * Equality ignores class and parameters: any two RPTCalculatorBase instances with equal
	 * identifiers compare equal.
	 */
	public boolean equals(Object object)
	{
		if (object instanceof RPTCalculatorBase)
		{
			if (identifier.equals(((RPTCalculatorBase)object).identifier))
				return true;
		}

		return false;
	}
}
