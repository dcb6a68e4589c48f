/*
 * Admin event announcing that a publisher was unadvertised, recording whether it was the last
 * publisher in the broker and in the network.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESPublisher;

final public class ESPublisherUnadvertiseAdminEvent extends ESPublisherAdminEvent
{
	public ESPublisherUnadvertiseAdminEvent() {}

	public ESPublisherUnadvertiseAdminEvent(ESTopic a_topic,
						ESTopic a_publisherTopic,
						IESPublisher a_publisher,
						boolean a_isLastInprocessPublisher,
						boolean a_isLastPublisher)
	{
		super(a_topic, a_publisherTopic, a_publisher);

		// The fourth argument sets the broker flag and the fifth sets the network flag.
		lastInNetwork = a_isLastPublisher;
		lastInEventBroker = a_isLastInprocessPublisher;
	}

	/**
	 * The single broker flag is split by publisher kind, so for a given event at most one of these
	 * two can be true.
	 */
	public boolean isLastInprocessPublisherInEventBroker() { return isInprocessPublisher() && lastInEventBroker; }
	public boolean isLastOutOfProcessPublisherInEventBroker() { return !isInprocessPublisher() && lastInEventBroker; }
	public boolean isLastPublisherInNetwork() { return lastInNetwork; }

	public int getImplId() {
		if (cachedImplId == -2)
			cachedImplId = super.getImplId();

		return cachedImplId;
	}

	private static int cachedImplId = -2;

	private boolean lastInNetwork;
	private boolean lastInEventBroker;
}
