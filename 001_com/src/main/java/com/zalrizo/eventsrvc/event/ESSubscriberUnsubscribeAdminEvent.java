/*
 * Unsubscribe admin event that decides, from the counts it was built with, whether the last
 * subscriber of each kind, or of both, has gone.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESSubscriber;

final public class ESSubscriberUnsubscribeAdminEvent extends ESSubscriberAdminEvent
{
	public ESSubscriberUnsubscribeAdminEvent() {}

	public ESSubscriberUnsubscribeAdminEvent(ESTopic a_topic, ESTopic a_subscriberTopic, IESSubscriber a_subscriber, int a_inprocessSubscriberCounter, String[] a_outofprocessSubscriberNames)
	{
		super(a_topic, a_subscriberTopic, a_subscriber, a_inprocessSubscriberCounter, a_outofprocessSubscriberNames);
	}

	public boolean isLastInprocessSubscriberInEventBroker() { return 0 == inprocessesSubscriberCount_; }

	/**
	 * A null array counts as empty, so it reports last.
	 */
	public boolean isLastOutOfProcessSubscriberInEventBroker() { return null == outOfProcessesSubscriberNames_ || 0 == outOfProcessesSubscriberNames_.length; }

	/**
	 * True only when both kinds are gone, such as a count of 0 with a null or empty array. A count
	 * of 0 with one name still gives false.
	 */
	public boolean isLastSubscriberInNetwork() { return isLastInprocessSubscriberInEventBroker() && isLastOutOfProcessSubscriberInEventBroker(); }

	public int getImplId() { return (cachedImplId == -2 ? cachedImplId = super.getImplId() : cachedImplId); }

	private static int cachedImplId = -2;
}
