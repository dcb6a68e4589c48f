package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;

/**
 * Admin event an event broker proxy sends at its heartbeat interval to keep the link busy; the
 * receiving proxy drops it.
 */
final public class ESHeartbeatEvent extends ESEventBase
{
	private final static ESTopic topic = EventService.getTopic("ESHeartbeatEvent");

	public ESHeartbeatEvent()
	{
		super(topic);

		setIsAdminEvent(true);
	}

	protected final int calculateWeight() { return 0; }

	/**
	 * -2 marks "not fetched yet"; the first call stores super.getImplId() in a static that all
	 * heartbeat events share.
	 */
	public int getImplId() { return (cachedImplId == -2 ? cachedImplId = super.getImplId() : cachedImplId); }

	private static int cachedImplId = -2;
}
