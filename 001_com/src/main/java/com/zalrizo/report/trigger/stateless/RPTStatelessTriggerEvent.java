/*
 * Event produced when a stateless trigger fires; it adds nothing to its parent, and each of its
 * two constructors only forwards to the parent constructor with the same arguments.
 */
package com.zalrizo.report.trigger.stateless;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.trigger.RPTConditionTriggerEvent;

public class RPTStatelessTriggerEvent extends RPTConditionTriggerEvent
{
	static final long serialVersionUID = 5018184211998127731L;
	
	public RPTStatelessTriggerEvent ()
	{
		super ();
	}
	
	public RPTStatelessTriggerEvent (Object element, Object id, String triggerDescription, String firingInformation, IRPTRecord outputRecord, int actionType, long timeFired)
	{
		super (element,id,triggerDescription,firingInformation,outputRecord,actionType,timeFired);
	}
}
