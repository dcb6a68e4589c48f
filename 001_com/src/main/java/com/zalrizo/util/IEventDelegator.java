package com.zalrizo.util;

/**
 * Implementers forward or delegate events of different types.
 */
public interface IEventDelegator
{
	/**
	 * Returns true if this delegator will forward events of specified type further.
	 * It means that only event listeners of specified type should be subscribed to
	 * this delegator.
	 */
	boolean isListeningForEvent(Object listenerType);

	/**
	 * Fires specified event.
	 */
	void fireEvent(Object event);
}
