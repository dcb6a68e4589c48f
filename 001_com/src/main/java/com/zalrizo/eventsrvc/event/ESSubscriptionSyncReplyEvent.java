/*
 * Event on a topic that carries a given originating publisher id; neither constructor marks it as
 * an admin event.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;

public class ESSubscriptionSyncReplyEvent extends ESEventBase
{
	public ESSubscriptionSyncReplyEvent() {}
	public ESSubscriptionSyncReplyEvent(ESTopic a_topic, int a_originatingPublisherId)
	{
		super(a_topic);

		setOriginatingPublisherId(a_originatingPublisherId);
	}
}
