/*
 * Collects events into groups under the key from createKey. A group becomes one grouped event when
 * it reaches the threshold size, or once its flush time has passed. The flush time is fixed by the
 * group's first event, at that event's time plus flushDelay. Both public methods lock this object,
 * so the map is never used by two threads at once.
 */
package com.zalrizo.util.bufevents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class AbstractEventsGrouper<E, G> implements IEventGrouper<E, G> {
	private final long flushDelay;
	private final int threshold;
	private Map<Object, EventsGroup<E>> groups = new HashMap<Object, EventsGroup<E>>();

	protected abstract Object createKey(E event);
	protected abstract G createGroupedEvent(EventsGroup<E> group);

	public AbstractEventsGrouper(long flushDelay, int threshold) {
		this.flushDelay = flushDelay;
		// With threshold 1, every event comes back at once as a single-event group.
		if (threshold < 1)
			throw new IllegalArgumentException("Threshold can't be less than 1");
		this.threshold = threshold;
	}

	@Override
	public synchronized G groupEvent(long now, E event) {
		Object key = createKey(event);
		EventsGroup<E> group = groups.get(key);
		if (group == null) {
			group = new EventsGroup<E>(now + flushDelay);
			groups.put(key, group);
		}
		group.getEvents().add(event);
		// Example with threshold 3 and flushDelay 1000: events at 0 and 200 stay buffered, and a
		// third at 500 returns all three. With only two events, removeOldEvents(1000) releases
		// them.
		if (group.isThersholdExceeded(threshold)) {
			return createGroupedEvent(groups.remove(key));
		} else {
			return null;
		}
	}

	@Override
	public synchronized List<G> removeOldEvents(long now) {
		List<G> result = new ArrayList<G>();
		for (Iterator<Entry<Object, EventsGroup<E>>> iter = groups.entrySet().iterator(); iter.hasNext();) {
			Entry<Object, EventsGroup<E>> entry = iter.next();
			if (entry.getValue().getFlushTime() <= now) {
				iter.remove();
				result.add(createGroupedEvent(entry.getValue()));
			}
		}
		return result;
	}
}
