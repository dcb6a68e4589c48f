/*
 * Decides whether a trigger fires by evaluating its boolean condition against each entity's source
 * record. The same condition, taken from the expression spec, also renders the default firing
 * text, and it is reset whenever the record context changes.
 */
package com.zalrizo.report.trigger.stateless;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.RPTConditionTriggerElement;

public abstract class RPTStatelessExprTriggerElement extends RPTStatelessTriggerElement
{
	public RPTStatelessExprTriggerElement (RPTStatelessExprTriggerElementSpec elementSpec) throws RPTElementStructureException
	{
		super (elementSpec);
	}
	
	protected boolean evaluate (IRPTTriggerEntity entity)
	{
		return getExprSpec ().getCondition ().getBooleanValue (entity.getSourceRecord ());
	}
	
	protected String createDefaultFiringInfo (RPTConditionTriggerElement.EventInfoValueFiller eventInfoValueFiller)
	{
		return getExprSpec ().getCondition ().toString (eventInfoValueFiller);
	}
	
	private RPTStatelessExprTriggerElementSpec getExprSpec ()
	{
		return (RPTStatelessExprTriggerElementSpec)spec_;
	}

	protected void onRecordContextChanged ()
	{
		// The spec keeps one compiled condition per spec instance, so that instance is reset here
		// rather than built again.
		getExprSpec ().getCondition ().reset ();
	}
}
