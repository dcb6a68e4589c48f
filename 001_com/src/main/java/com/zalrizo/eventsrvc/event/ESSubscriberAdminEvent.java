/*
 * Base admin event describing a subscriber change on a topic. It holds the subscriber, its topic,
 * the count of in-process subscribers and the names of out-of-process ones. Subclasses read these
 * fields directly to tell first and last subscriptions apart.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESSubscriber;

import java.util.Arrays;

import javax.jms.JMSException;

public class ESSubscriberAdminEvent extends ESEventBase
{
	public ESSubscriberAdminEvent()
	{
		setIsAdminEvent(true);
	}

	public ESSubscriberAdminEvent(ESTopic a_topic, ESTopic a_subscriberTopic, IESSubscriber a_subscriber, int a_inprocessSubscriberCount, String[] a_outofprocessSubscriberArray)
	{
		super(a_topic);

		setIsAdminEvent(true);

		inprocessesSubscriberCount_ = a_inprocessSubscriberCount;
		outOfProcessesSubscriberNames_ = a_outofprocessSubscriberArray;
		subscriberTopic_ = a_subscriberTopic;
		subscriber_ = a_subscriber;
	}

	protected final int calculateWeight() { return 0; }

	public int getInprocessSubscriberCount() { return inprocessesSubscriberCount_; }

	/**
	 * Returns the array field itself, so callers share the event's state.
	 */
	public String[] getOutOfProcessesSubscriberNames() { return outOfProcessesSubscriberNames_; }

	public ESTopic getSubscriberTopic() { return subscriberTopic_; }

	public String getTopicName()
	{
		try
		{
			return getSubscriberTopic().getTopicName();
		}
		catch (JMSException e)
		{
			EventService.getLogFacility().error().write(e);
			return null;
		}
	}

	/**
	 * A null subscriber, as left by the no-arg constructor, counts as in-process.
	 */
	public boolean isInprocessSubscriber() { return !(subscriber_ instanceof ESEventBrokerProxy); }

	public String toString()
	{
		// A null or empty name array prints as [], so this never fails on a null array. The topic
		// name part prints null if the lookup fails.
		return getClass().getName() + ", topicName=" + getTopicName() + ", " +
			"inprocessesSubscriberCount=" + getInprocessSubscriberCount() + ", " +
			"outOfProcessesSubscriberNames=" + Arrays.asList(
			null != outOfProcessesSubscriberNames_ && 0 != outOfProcessesSubscriberNames_.length ?
			getOutOfProcessesSubscriberNames() :
			new String[0]);
	}

	protected int inprocessesSubscriberCount_;
	protected String[] outOfProcessesSubscriberNames_;
	protected IESSubscriber subscriber_;
	protected ESTopic subscriberTopic_;
}
