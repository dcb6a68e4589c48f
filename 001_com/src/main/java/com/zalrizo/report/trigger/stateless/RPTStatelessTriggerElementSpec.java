/*
 * Marks condition trigger specs whose elements keep no state; it adds no fields and passes every
 * constructor argument to the parent unchanged.
 */
package com.zalrizo.report.trigger.stateless;

import com.zalrizo.report.trigger.RPTConditionTriggerElementSpec;

public abstract class RPTStatelessTriggerElementSpec extends RPTConditionTriggerElementSpec
{
    private static final long serialVersionUID = 1L;
    
    public RPTStatelessTriggerElementSpec (Object triggerId, String triggerOutputTemplate, String firingInfoOutputTemplate, Object metaDataId, Object[] outputFieldIds, int[] acceptedSourceActions)
	{
		super (triggerId,triggerOutputTemplate,firingInfoOutputTemplate,metaDataId,outputFieldIds,acceptedSourceActions);
	}
}
