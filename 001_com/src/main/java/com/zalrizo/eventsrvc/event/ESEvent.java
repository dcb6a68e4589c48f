package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;

/**
 * A plain event on a topic; subclasses add the data they carry.
 */
public class ESEvent extends ESEventBase
{
	private static final long serialVersionUID = 1L;

	public ESEvent()
	{
	}

	public ESEvent(ESTopic topic)
	{
		super(topic);
	}

	public ESEvent(String topicName)
	{
		// The topic is looked up by name through EventService when the event is built.
		super(EventService.getTopic(topicName));
	}
}
