/*
 * Base for triggers that keep no state between records. An entity fires when the spec lets it and
 * the subclass's evaluate returns true, and each firing becomes a stateless trigger event. With
 * nothing remembered, the full state flow is a single event, and clearState has nothing to do.
 */
package com.zalrizo.report.trigger.stateless;

import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.RPTBaseTriggerEvent;
import com.zalrizo.report.trigger.RPTConditionTriggerElement;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;

public abstract class RPTStatelessTriggerElement extends RPTConditionTriggerElement
{
	public RPTStatelessTriggerElement (RPTStatelessTriggerElementSpec elementSpec) throws RPTElementStructureException
	{
		super (elementSpec);
	}
	
	protected RPTBaseTriggerEvent generateTriggerEvent (IRPTTriggerEntity entity)
	{
		return new RPTStatelessTriggerEvent (this,getId (),createTriggerDescription (entity),createFiringInfo (entity),
				createOutputRecord (entity),entity.getActionType (),getTimeFired ());
	}
	
	protected synchronized RPTStateEvent[] createFullStateEventFlow (RPTCompleteStateQuery query)
	{
		// A single state event built from the query stands for the whole state, since no history
		// of earlier records is kept.
		return new RPTStateEvent[]
		               {
				            new RPTStateEvent (this,query)
		               };
	}
	
	protected boolean considerEntity (IRPTTriggerEntity entity)
	{
		// The check short-circuits, so evaluate runs only for entities that canFireEventForEntity
		// accepts.
		return RPTTriggerUtilities.canFireEventForEntity (entity,(RPTStatelessTriggerElementSpec)spec_) && evaluate (entity);
	}
	
	protected void clearState ()
	{
		// nothing to clear
	}
	
	protected abstract boolean evaluate (IRPTTriggerEntity abstractRPTTriggerEntity);
}
