/*
 * Contract for an external broker: publishing events and subscribing or unsubscribing by topic,
 * singly or in arrays. ESExtEventBroker's array forms stop at the first false, and topic problems
 * surface as ESExtIllegalTopicFormatException.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;

public interface IESExtEventBroker
{
	boolean publish(ESEventBase event) throws ESExtIllegalTopicFormatException;
	boolean publish(ESEventBase[] events) throws ESExtIllegalTopicFormatException;
	
	boolean subscribe(IESSubscriber subscriber, ESTopic topic)  throws ESExtIllegalTopicFormatException;
	boolean subscribe(IESSubscriber subscriber, ESTopic[] topics)  throws ESExtIllegalTopicFormatException;

	boolean unsubscribe(IESSubscriber subscriber, ESTopic topic)  throws ESExtIllegalTopicFormatException;
	boolean unsubscribe(IESSubscriber subscriber, ESTopic[] topics)  throws ESExtIllegalTopicFormatException;
}
