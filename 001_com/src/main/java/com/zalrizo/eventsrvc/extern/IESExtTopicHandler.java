/*
 * Link between one topic and an external bus: it publishes events and keeps subscribers. getTopic
 * gives the key that ESExtEventBroker caches the handler under.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;

public interface IESExtTopicHandler
{
	boolean publish(ESEventBase event);
	
	boolean subscribe(IESSubscriber subscriber);
	boolean unsubscribe(IESSubscriber subscriber);
	
	ESTopic getTopic();
}
