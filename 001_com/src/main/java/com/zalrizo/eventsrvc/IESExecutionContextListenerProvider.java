/*
 * Supplies the event listeners for a topic within a given execution context.
 */
package com.zalrizo.eventsrvc;

public interface IESExecutionContextListenerProvider 
{
  IESEventListener[] getEventListeners (ESTopic topic, IESExecutionContext context);
}
