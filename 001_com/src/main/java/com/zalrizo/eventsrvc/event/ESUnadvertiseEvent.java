/*
 * Unadvertise admin event with zero weight. Its type id is fetched once from the base class and
 * then kept in a static shared by all instances.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;

final public class ESUnadvertiseEvent extends ESEventBase
{
	public ESUnadvertiseEvent() { setIsAdminEvent(true); }
	public ESUnadvertiseEvent(ESTopic a_topic) { super(a_topic); setIsAdminEvent(true); }

	protected final int calculateWeight() { return 0; }

	public int getImplId() { return (cachedImplId == -2 ? cachedImplId = super.getImplId() : cachedImplId); }

	private static int cachedImplId = -2;
}
