package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;

/**
 * Admin event telling the adjacent event brokers that a topic is published here.
 */
final public class ESAdvertiseEvent extends ESRegisterTopicEvent
{
	public ESAdvertiseEvent() {}
	public ESAdvertiseEvent(ESTopic a_topic) { super(a_topic); }

	/**
	 * -2 means not yet looked up. The static cache is shared by all instances, and racing threads
	 * may each call super.getImplId().
	 */
	public int getImplId() { return (cachedImplId == -2 ? cachedImplId = super.getImplId() : cachedImplId); }

	private static int cachedImplId = -2;
}
