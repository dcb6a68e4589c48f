package com.zalrizo.util.eventqueue;

import com.zalrizo.util.diagnostics.IDiagnosable;

/**
 * Utility class implementing the IDiagnosable interface. This class is designed
 * to be used by event queues. Diagnosable object has to exist prior to the
 * associated queue and then queue has to call {@link #setQueue} and pass itself
 * to the diagnosable object as a parameter.
 *
 */
public abstract class BaseDiagnosable<T> implements IDiagnosable {
	/**
	 * Volatile because the queue is set after construction and read from diagnostics threads
	 * without a shared lock.
	 */
	private volatile DiagnosabeQueue<T> queue_ = null;

	public final void setQueue(DiagnosabeQueue<T> queue) {
		queue_ = queue;
	}

	protected DiagnosabeQueue<T> getQueue() {
		return queue_;
	}

	protected String getQueueName() {
		final DiagnosabeQueue<T> queue = getQueue();
		// Reports "N/A" until setQueue has been called.
		return (queue == null ? "N/A" : queue.getName());
	}

	protected synchronized String getQueueSizeString() {
		final DiagnosabeQueue<T> queue = getQueue();
		return (queue == null ? "N/A" : String.valueOf(queue.size()));
	}

	protected synchronized int getQueueSize() {
		final DiagnosabeQueue<T> queue = getQueue();
		// Returns -1 when no queue is attached, so callers comparing against a positive threshold
		// see no trouble.
		return (queue == null ? -1 : queue.size());
	}

	@Override
	public synchronized String getDiagnosticMessage(boolean exceptionsOnly) {
		// With exceptionsOnly set, healthy queues return null so only troubled queues produce a
		// message.
		return (exceptionsOnly && !isInTroubleState() ? null : "Queue size: " + getQueueSizeString());
	}

	protected abstract boolean isInTroubleState();

	@Override
	public synchronized String getName() {
		return getQueueName();
	}
}
