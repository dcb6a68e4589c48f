/*
 * Buffers events through an IEventGrouper and passes grouped events to a downstream dispatcher. A
 * group that fills up is dispatched at once on the caller's thread. Other groups wait for a timer
 * task, started on the first buffered event, which at each check flushes due groups on a new
 * thread. An uninitializer registered with GlobalSystem flushes whatever remains at shutdown.
 */
package com.zalrizo.util.bufevents;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IUninitializer;

import java.util.List;
import java.util.TimerTask;

public class BaseBufferedEventDispatcher<E, G> implements IEventDispatcher<E> {
	private IEventGrouper<E, G> grouper;
	private IEventDispatcher<G> downstreamDispatcher;
	/**
	 * Default check period in milliseconds, used both as the first delay and as the repeat
	 * interval.
	 */
	private long checkIntervalMillis = 500;
	private TimerTask checkTask;

	public BaseBufferedEventDispatcher(IEventGrouper<E, G> grouper, IEventDispatcher<G> downstreamDispatcher) {
		this.grouper = grouper;
		this.downstreamDispatcher = downstreamDispatcher;
	}

	public BaseBufferedEventDispatcher(IEventGrouper<E, G> grouper, IEventDispatcher<G> downstreamDispatcher,
			long checkIntervalMillis) {
		this.grouper = grouper;
		this.downstreamDispatcher = downstreamDispatcher;
		this.checkIntervalMillis = checkIntervalMillis;
	}

	@Override
	public void dispatchEvent(E event) {
		long now = getEventTime(event);
		G groupedEvent = grouper.groupEvent(now, event);
		if (groupedEvent != null) {
			downstreamDispatcher.dispatchEvent(groupedEvent);
		} else {
			startCheckTask();
		}
	}

	/**
	 * Synchronized so that concurrent callers schedule only one check task and register only one
	 * uninitializer.
	 */
	private synchronized void startCheckTask() {
		if (checkTask == null) {
			checkTask = createCheckTask();
			GlobalSystem.getTimer().schedule(checkTask, checkIntervalMillis, checkIntervalMillis);
			GlobalSystem.registerUninitializer(createUninitializer());
		}
	}

	protected IUninitializer createUninitializer() {
		return new DefaultUninitializer();
	}

	protected TimerTask createCheckTask() {
		return new DefaultCheckTask();
	}

	/**
	 * The check task compares flush times with System.currentTimeMillis, so an override must
	 * return times on the same clock.
	 */
	protected long getEventTime(E event) {
		return System.currentTimeMillis();
	}

	private class DispatcherTask implements Runnable {
		private final List<G> groupedEvents;

		public DispatcherTask(List<G> groupedEvents) {
			this.groupedEvents = groupedEvents;
		}

		@Override
		public void run() {
			for (G groupedEvent : groupedEvents) {
				// Each grouped event is dispatched separately, so a failure is logged and the
				// remaining events still go out.
				try {
					downstreamDispatcher.dispatchEvent(groupedEvent);
				} catch (Exception e) {
					GlobalSystem.getLogFacility().error().write("Error to dispatch " + groupedEvent, e);
				}
			}
		}
	}

	private class DefaultCheckTask extends TimerTask {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			List<G> groupedEvents = grouper.removeOldEvents(now);
			if (!groupedEvents.isEmpty()) {
				DispatcherTask dispatcherTask = new DispatcherTask(groupedEvents);
				new Thread(dispatcherTask).start();
			}
		}
	}

	private class DefaultUninitializer implements IUninitializer {
		@Override
		public void uninitialize() {
			// Long.MAX_VALUE makes every remaining group due, whatever its flush time.
			List<G> groupedEvents = grouper.removeOldEvents(Long.MAX_VALUE);
			if (!groupedEvents.isEmpty()) {
				DispatcherTask dispatcherTask = new DispatcherTask(groupedEvents);
				new Thread(dispatcherTask).start();
			}
		}
	}
}
