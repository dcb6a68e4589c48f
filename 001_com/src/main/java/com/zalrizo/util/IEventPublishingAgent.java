package com.zalrizo.util;

/**
 * Notifies interested listeners about events.
 */
public interface IEventPublishingAgent
{
	/**
	 * Returns dispatcher that can forward specified listener type to this agent.
	 */
	Object getDispatcher(Object listenerType);

	/**
	 * Removes stale listeners from the specified dispatchers.
	 */
	void removeStaleEventListeners(String[] dispatchers);
}
