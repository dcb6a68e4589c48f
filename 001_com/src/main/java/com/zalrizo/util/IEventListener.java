package com.zalrizo.util;

import java.util.EventListener;

/**
 * Common interface for handling events.
 */
public interface IEventListener<E> extends EventListener
{
  /**
   * Called once for each delivered event.
   */
  public void onEvent(E event);
}
