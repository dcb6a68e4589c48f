package com.zalrizo.eltrader.engine.fix.fixml;

/**
 * Compound structure that depends on its own value.
 */
class OwnValueCompoundStructure extends CompoundFieldStructure
{
	/**
	 * Branches are chosen by the field's own Value.
	 */
	public String toString()
	{
		return "Structure depends on own Value" + super.toString();
	}
}
