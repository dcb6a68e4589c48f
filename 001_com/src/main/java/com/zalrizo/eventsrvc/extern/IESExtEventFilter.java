/*
 * Per-topic predicate for ESExtGateway; returning false stops the event being forwarded.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.event.ESEventBase;

public interface IESExtEventFilter {

	boolean evaluateEvent(ESEventBase event);
	
}
