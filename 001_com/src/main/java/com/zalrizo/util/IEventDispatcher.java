package com.zalrizo.util;

/**
 * Interface to dispatch events to registered listeners.
 */
public interface IEventDispatcher<E>
{
	/**
	 * Dispatches specified event to pool of registered listeners.
	 *
	 * @param event    event to be dispatched
	 */
	public void dispatchEvent(E event);
}
