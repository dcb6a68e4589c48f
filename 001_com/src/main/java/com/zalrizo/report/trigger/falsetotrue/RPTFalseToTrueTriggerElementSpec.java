/*
 * Base spec for false-to-true triggers: it passes its constructor arguments on to the entity
 * trigger spec unchanged. It declares RPTEntityTriggerEvent as an outgoing event class in addition
 * to the inherited ones.
 */
package com.zalrizo.report.trigger.falsetotrue;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.trigger.RPTEntityTriggerElementSpec;
import com.zalrizo.report.trigger.RPTEntityTriggerEvent;

import java.util.ArrayList;

public abstract class RPTFalseToTrueTriggerElementSpec extends RPTEntityTriggerElementSpec{
	private static final long serialVersionUID = 1L;

	public RPTFalseToTrueTriggerElementSpec(Object id, String template, 
			String matchingTemplate,
			String firingTemplate,
            Object metaDataName,
            Object[] outputFields,
            int[] acceptedSourceActions){
		super(id, template, matchingTemplate, firingTemplate, metaDataName,outputFields, acceptedSourceActions);
	}
	
    protected void addOutgoingEventClasses(ArrayList triggerList, IRPTStateQuery stateQuery) {
        // The superclass adds its classes first, so the list keeps them and gains the entity event
        // class at the end.
        super.addOutgoingEventClasses(triggerList, stateQuery);
        triggerList.add(RPTEntityTriggerEvent.class);
    }
}
