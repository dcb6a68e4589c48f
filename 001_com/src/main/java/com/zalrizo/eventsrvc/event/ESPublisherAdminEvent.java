/*
 * Base admin event describing a publisher on a topic. It keeps both the publisher's topic and the
 * publisher itself, so subclasses can report advertise and unadvertise changes.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESPublisher;

import javax.jms.JMSException;

public class ESPublisherAdminEvent extends ESEventBase
{
	public ESPublisherAdminEvent()
	{
		setIsAdminEvent(true);
	}

	public ESPublisherAdminEvent(ESTopic a_topic, ESTopic a_publisherTopic, IESPublisher a_publisher)
	{
		super(a_topic);

		setIsAdminEvent(true);

		publisherTopic = a_publisherTopic;
		publisher = a_publisher;
	}

	protected final int calculateWeight() { return 0; }

	public ESTopic getPublisherTopic() { return publisherTopic; }

	/**
	 * Returns null, after logging, when the topic name cannot be read.
	 */
	public String getTopicName()
	{
		try
		{
			return getPublisherTopic().getTopicName();
		}
		catch (JMSException e)
		{
			EventService.getLogFacility().error().write(e);
			return null;
		}
	}

	/**
	 * Any publisher that is not a broker proxy counts as in-process, including a null publisher
	 * left by the no-arg constructor.
	 */
	public boolean isInprocessPublisher() { return !(publisher instanceof ESEventBrokerProxy); }

	private IESPublisher publisher;
	private ESTopic publisherTopic;
}
