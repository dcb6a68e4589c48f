/*
 * Admin event announcing that a publisher was advertised, with a flag telling whether it is the
 * first in-process publisher.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESPublisher;

final public class ESPublisherAdvertiseAdminEvent extends ESPublisherAdminEvent
{
	public ESPublisherAdvertiseAdminEvent() {}

	public ESPublisherAdvertiseAdminEvent(ESTopic a_topic,
					      ESTopic a_publisherTopic,
					      IESPublisher a_publisher,
					      boolean a_isFirstInprocessPublisher)
	{
		super(a_topic, a_publisherTopic, a_publisher);

		firstInprocessPublisher = a_isFirstInprocessPublisher;
	}

	public boolean isFirstInprocessPublisher() { return firstInprocessPublisher; }

	/**
	 * Simply the negation of the flag, so exactly one of the two first-publisher checks is always
	 * true.
	 */
	public boolean isFirstOutOfProcessPublisher() { return !firstInprocessPublisher; }

	public int getImplId() {
		if (cachedImplId == -2)
			cachedImplId = super.getImplId();

		return cachedImplId;
	}

	/**
	 * The value -2 marks the static cache as not yet filled.
	 */
	private static int cachedImplId = -2;

	private boolean firstInprocessPublisher;
}
