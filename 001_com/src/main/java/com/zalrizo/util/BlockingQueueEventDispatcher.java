/*
 * Passes each dispatched event to a caller-supplied blocking queue, waiting at most a fixed
 * timeout for space; construction rejects a null queue or unit.
 */
package com.zalrizo.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingQueueEventDispatcher<E> implements
		IEventDispatcher<E> {

	private final BlockingQueue<E> queue;
	private final long timeout;
	private final TimeUnit timeUnit;

	public BlockingQueueEventDispatcher(BlockingQueue<E> queue, long timeout, TimeUnit unit) {
		if (queue == null) {
			throw new NullPointerException("queue");
		}
		if (unit == null) {
			throw new NullPointerException("unit");
		}
		this.queue = queue;
		this.timeout = timeout;
		this.timeUnit = unit;
	}
	
	public static <E> IEventDispatcher<E> newInstance(BlockingQueue<E> queue, long timeout, TimeUnit unit) {
		return new BlockingQueueEventDispatcher<E>(queue, timeout, unit);
	}
	
	public void dispatchEvent(E object) {
		try {
			// offer waits up to the timeout for room, and its boolean result is not checked, so
			// this method returns normally whether or not the event was queued.
			queue.offer(object, timeout, timeUnit);
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked because dispatchEvent declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
