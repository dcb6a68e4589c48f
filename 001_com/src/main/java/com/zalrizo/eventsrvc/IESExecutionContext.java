/*
 * An execution context is itself an event listener, carrying an id and a settable listener
 * provider.
 */
package com.zalrizo.eventsrvc;

public interface IESExecutionContext extends com.zalrizo.eventsrvc.IESEventListener 
{
  int getId();
  IESExecutionContextListenerProvider getListenerProvider();
  void setListenerProvider(IESExecutionContextListenerProvider listenerProvider);
}
