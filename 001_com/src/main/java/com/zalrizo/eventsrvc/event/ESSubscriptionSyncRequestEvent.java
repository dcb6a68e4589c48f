/*
 * Admin event sent on a sync topic, with no fields beyond those of its base class.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;

public class ESSubscriptionSyncRequestEvent extends ESEventBase
{
	public ESSubscriptionSyncRequestEvent()
	{
		setIsAdminEvent(true);
	}

	public ESSubscriptionSyncRequestEvent(ESTopic a_syncTopic)
	{
		super(a_syncTopic);

		setIsAdminEvent(true);
	}
}
