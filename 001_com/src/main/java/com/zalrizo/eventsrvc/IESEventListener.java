/*
 * Listener that takes events, may throw ESException, and reports a queue size.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;

public interface IESEventListener
{
  boolean onEvent(ESEventBase event) throws ESException;
  int getQueueSize();
}
