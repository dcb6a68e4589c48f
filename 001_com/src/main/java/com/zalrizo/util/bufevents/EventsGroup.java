package com.zalrizo.util.bufevents;

import java.util.LinkedList;
import java.util.List;

/**
 * Helperclass that groups events and assigns them to specific flush time.
 * 
 * @param <T>
 *            event type
 * 
 * @see IEventGrouper
 */
public class EventsGroup<T> {
	private final long flushTime;
	/**
	 * Events are kept in arrival order.
	 */
	private List<T> events = new LinkedList<T>();

	public EventsGroup(long flushTime) {
		this.flushTime = flushTime;
	}

	/**
	 * Checks if size of the events group is above the threshold.
	 * 
	 * @param threshold
	 *            minimum size of a group
	 * 
	 * @return true if threshold is exceeded
	 */
	public boolean isThersholdExceeded(int threshold) {
		// Reaching the threshold counts. With a threshold of 3, the third event completes the
		// group.
		return events.size() >= threshold;
	}

	/**
	 * @return flush time of the group
	 */
	public long getFlushTime() {
		return flushTime;
	}

	/**
	 * @return events that are hold by the group
	 */
	public List<T> getEvents() {
		// Returns the live list. The grouper adds events through it.
		return events;
	}
}
