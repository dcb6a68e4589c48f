/*
 * Event listener that also exposes an execution context.
 */
package com.zalrizo.eventsrvc;

public interface IESEventListenerWithExecutionContext extends com.zalrizo.eventsrvc.IESEventListener
{
  IESExecutionContext getExecutionContext();
}
