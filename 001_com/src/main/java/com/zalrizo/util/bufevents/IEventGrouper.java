package com.zalrizo.util.bufevents;

import java.util.List;

/**
 * Interface to group events by some key. Several events can be grouped to one eventgroup.
 * 
 * @param <E>
 *            type of the event
 * @param <G>
 *            type of the grouped event
 */
public interface IEventGrouper<E, G> {

	/**
	 * Groups events by some key.
	 * 
	 * @param now
	 *            time of the event
	 * @param event
	 *            event to group
	 * @return the grouped event if the event's group is complete, otherwise null
	 */
	G groupEvent(long now, E event);

	/**
	 * Removes all event groups whose flush time is not later than the specified time.
	 * 
	 * @param now
	 *            time from which to get old events
	 * @return grouped events made from the removed groups
	 */
	List<G> removeOldEvents(long now);
}
