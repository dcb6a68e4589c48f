package com.zalrizo.util;

/**
 * Basic interface to handle arbitrary events. Note that "return int" is meant for returning and handling
 * error codes.
 *
 * @param <E> the type of events this handler deals with (usually should NOT be a primitive type)
 */
public interface IEventHandler<E> {
  /**
   * Return value is an error code.
   */
  public int process(E event);
}
