/*
 * Unsubscribe admin event on a topic, with zero weight. Its type id is cached per class after the
 * first call, with -2 meaning not yet fetched.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;

final public class ESUnsubscribeEvent extends ESEventBase
{
	public ESUnsubscribeEvent() { setIsAdminEvent(true); }
	public ESUnsubscribeEvent(ESTopic a_topic) { super(a_topic); setIsAdminEvent(true); }

	protected final int calculateWeight() { return 0; }

	public int getImplId() { return (cachedImplId == -2 ? cachedImplId = super.getImplId() : cachedImplId); }

	private static int cachedImplId = -2;
}
