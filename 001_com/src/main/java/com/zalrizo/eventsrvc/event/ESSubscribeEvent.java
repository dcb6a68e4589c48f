/*
 * Subscribe admin event that uses the topic header format of its base class, with a type id cached
 * per class.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;

final public class ESSubscribeEvent extends ESRegisterTopicEvent
{
	public ESSubscribeEvent() {}
	public ESSubscribeEvent(ESTopic a_topic) { super(a_topic); }

	public int getImplId() { return (cachedImplId == -2 ? cachedImplId = super.getImplId() : cachedImplId); }

	private static int cachedImplId = -2;
}
