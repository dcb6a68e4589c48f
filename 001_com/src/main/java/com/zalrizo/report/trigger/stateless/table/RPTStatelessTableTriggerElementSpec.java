/*
 * Concrete spec for the stateless table trigger; it adds only a serial version and a clone.
 */
package com.zalrizo.report.trigger.stateless.table;

import com.zalrizo.report.trigger.stateless.RPTStatelessExprTriggerElementSpec;

public class RPTStatelessTableTriggerElementSpec extends RPTStatelessExprTriggerElementSpec
{
    static final long serialVersionUID = -6987649761996579324L;

    public RPTStatelessTableTriggerElementSpec (Object triggerId, String expression, String triggerOutputTemplate,
    		String firingInfoOutputTemplate, Object metaDataId, Object[] outputFieldIds, int[] acceptedSourceActions)
	{
		super (triggerId,expression,triggerOutputTemplate,firingInfoOutputTemplate,metaDataId,outputFieldIds,acceptedSourceActions);
	}
	
	public Object clone ()
	{
		// The copy is a new instance, so its cached compiled condition starts as null and is built
		// again on its first getCondition call.
		return new RPTStatelessTableTriggerElementSpec (triggerId_,expression_,triggerOutputTemplate_,firingInfoOutputTemplate_,
				metaDataId_,outputFieldIds_,acceptedSourceActions_);
	}
}
