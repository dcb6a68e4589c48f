package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;

/**
 * Admin event marking that an event broker has finished its initialization.
 */
final public class ESInitializationCompleteEvent extends ESEventBase
{
	/**
	 * Both constructors mark the event as admin; this one passes no topic to the superclass.
	 */
	public ESInitializationCompleteEvent()
	{
		setIsAdminEvent(true);
	}

	public ESInitializationCompleteEvent(ESTopic a_topic)
	{
		super(a_topic);

		setIsAdminEvent(true);
	}

	protected final int calculateWeight() { return 0; }
}
