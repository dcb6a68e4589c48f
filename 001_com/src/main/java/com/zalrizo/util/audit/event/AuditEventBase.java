/*
 * Common base type for the audit events sent over the topic.
 */
package com.zalrizo.util.audit.event;

import com.zalrizo.eventsrvc.event.ESEventBase;

public abstract class AuditEventBase
	extends ESEventBase
{

	public AuditEventBase()
	{
	}

}
