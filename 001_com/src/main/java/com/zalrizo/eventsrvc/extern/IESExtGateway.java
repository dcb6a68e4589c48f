/*
 * Contract for a bridge between one internal broker and any number of external brokers. The
 * internal broker is set once, and external brokers are added or removed. Each per-topic
 * subscription forwards events in one direction, with an optional filter.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESEventBroker;

public interface IESExtGateway {

	void initialize() throws ESExtGatewayInitException;

	void setInternalBroker(IESEventBroker internalBroker);
	IESEventBroker getInternalBroker();
	
	void addExternalBroker(IESExtEventBroker externalBroker);
	void removeExternalBroker(IESExtEventBroker externalBroker);
	IESExtEventBroker[] getExternalBrokers();

	/**
	 * ForInternal listens on the internal broker and forwards to external brokers; ForExternal
	 * does the reverse.
	 */
	void subscribeForInternal(ESTopic topic, IESExtEventFilter filter) throws ESExtIllegalTopicFormatException;
	void unsubscribeFromInternal(ESTopic topic) throws ESExtIllegalTopicFormatException;
	void subscribeForExternal(ESTopic topic, IESExtEventFilter filter) throws ESExtIllegalTopicFormatException;
	void unsubscribeFromExternal(ESTopic topic) throws ESExtIllegalTopicFormatException;
	
}	// END public interface IESExtGateway
