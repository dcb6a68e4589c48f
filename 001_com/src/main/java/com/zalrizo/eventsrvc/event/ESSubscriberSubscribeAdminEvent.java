/*
 * Subscribe admin event that decides, from the counts it was built with, whether this subscription
 * was the first of its kind in the broker.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESSubscriber;

final public class ESSubscriberSubscribeAdminEvent extends ESSubscriberAdminEvent
{
	public ESSubscriberSubscribeAdminEvent() {}

	public ESSubscriberSubscribeAdminEvent(ESTopic a_topic,
					       ESTopic a_subscriberTopic,
					       IESSubscriber a_subscriber,
					       int a_inprocessSubscriberCount,
					       String[] a_outofprocessSubscriberNames)
	{
		super(a_topic, a_subscriberTopic, a_subscriber, a_inprocessSubscriberCount, a_outofprocessSubscriberNames);
	}

	public boolean isFirstInprocessSubscriptionInEventBroker()
	{
		// True only for a count of exactly 1; a count of 0 or 2 gives false.
		return 1 == inprocessesSubscriberCount_;
	}

	public boolean isFirstOutOfProcessSubscriptionInEventBroker()
	{
		// A null array gives false rather than failing.
		return null != outOfProcessesSubscriberNames_ && 1 == outOfProcessesSubscriberNames_.length;
	}

	public int getImplId() { return (cachedImplId == -2 ? cachedImplId = super.getImplId() : cachedImplId); }

	private static int cachedImplId = -2;
}
