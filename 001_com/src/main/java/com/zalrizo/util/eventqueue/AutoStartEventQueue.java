/*
 * Starts dispatching when an event is posted to a queue that is not running, and stops dispatching
 * after an event is dispatched if the queue is then empty.
 */
package com.zalrizo.util.eventqueue;

import com.zalrizo.util.EventQueue;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IQueue;

public class AutoStartEventQueue<E> extends EventQueue<E> {
	public AutoStartEventQueue(IEventDispatcher<E> dispatcher, String queueName, IQueue<E> queue) {
		super(dispatcher, queueName, queue);
	}

	@Override
	protected synchronized void postEvent(E event, boolean atHead) {
		if (!isRunning()) {
			startDispatching();
		}

		super.postEvent(event, atHead);
	}

	@Override
	public void dispatchEvent(E event) {
		super.dispatchEvent(event);

		synchronized (this) {
			if (isEmpty()) {
				stopDispatching();
			}
		}
	}
}
