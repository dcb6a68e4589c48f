/*
 * A singleton NIO event loop. Each pass of run() selects, then runs due timers, then queued unsafe
 * tasks, then batches of safe tasks, then ready-key handlers, then pending channel flushes, in
 * that order. Each key's handler is the IOHandler attached when the channel was registered.
 * postTaskSafe queues a task and wakes the selector. postTaskUnsafe adds to a plain ArrayDeque
 * without waking it. scheduleFlush collects channels to flush at the end of the pass.
 */
package com.zalrizo.nio.multiplexor;

import com.zalrizo.collections.map.Int2ObjectMap;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.properties.AppProperties;
import com.zalrizo.timer.ITimerTask;
import com.zalrizo.timer.TimersManager;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.MathUtils;
import com.zalrizo.util.eventqueue.BoundedEventQueue;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Set;

public class Multiplexor {
	private static Multiplexor	singleton;

	public static void init() throws IOException {
		// Only the first init creates the instance; instance() returns null until init has run.
		if (singleton == null)
			singleton = new Multiplexor();
	}

	public static Multiplexor instance() {
		return singleton;
	}

	private final Selector							selector;
	private final TimersManager						timers;
	private final BoundedEventQueue<Runnable>		taskQueue;
	private final ArrayDeque<Runnable>		unsafeTasks;

	/**
	 * Keyed by channel id, so a channel scheduled several times in one pass is flushed once.
	 */
	private final Int2ObjectMap<IPCChannel>			channelsToFlush	= new Int2ObjectMap<>(1024);

	private Multiplexor() throws IOException {
		timers = new TimersManager();
		selector = Selector.open();
		taskQueue = new BoundedEventQueue<>("Multiplexor tasks", new IEventDispatcher<Runnable>() {
			@Override
			public void dispatchEvent(Runnable event) {
				event.run();
			}
		}, AppProperties.instance().getInt("!multiplexor.taskQueueMaxSize", 10000), AppProperties.instance().getInt("!multiplexor.taskQueueThresholdSize", 5000),
				AppProperties.instance().getBool("!multiplexor.taskQueueLogFull", true));
		unsafeTasks = new ArrayDeque<>();
	}

	public void run() {
		try {
			for (;;) {
				// The wait is the time to the nearest timer, clamped to 0..200 ms. A timer due in
				// 50 ms gives select(50); an overdue one gives 0. A distant one gives 200, so
				// tasks and flushes still run at least every 200 ms.
				long timeout = MathUtils.clamp(timers.getNearestTimerTime() - System.currentTimeMillis(), 0, 200);
				int keysCount = 0;
				try {
					// select(0) would block with no limit, so a zero wait uses selectNow instead.
					if (timeout == 0)
						keysCount = selector.selectNow();
					else
						keysCount = selector.select(timeout);
				} catch (IOException e) {
					GlobalSystem.getLogFacility().error().write(e);
					// A failed select skips timers, tasks, keys and flushes for this pass.
					continue;
				}

				long now = System.currentTimeMillis();

				timers.runTimers(now);

				// only tasks queued before this pass are run; tasks they add wait for the next pass
				for (int i = 0, size = unsafeTasks.size(); i < size; i++) {
					Runnable task = unsafeTasks.pop();
					try {
						task.run();
					} catch (Throwable t) {
						GlobalSystem.getLogFacility().error().write(t);
					}
				}

				// Safe tasks are dispatched in calls of 100. The loop repeats while the call
				// returns true, at most 10 times, which bounds the work done before I/O in one
				// pass.
				for (int tries = 0; tries < 10; tries++) {
					if (taskQueue.dispatchNEventsInOneSync(100))
						continue;
					else
						break;
				}
				if (keysCount > 0) {
					Set<SelectionKey> readyKeys = selector.selectedKeys();
					for (Iterator<SelectionKey> i = readyKeys.iterator(); i.hasNext();) {
						SelectionKey key = i.next();
						// Removing the key matters because the Selector never clears its selected
						// set itself; without this the key would be reported again next pass.
						i.remove();
						final IOHandler ioHandler = (IOHandler) key.attachment();
						try {
							// isValid is checked before each test because a handler may cancel or
							// close the key. The readiness tests throw CancelledKeyException on a
							// cancelled key.
							if (key.isValid() && key.isReadable()) {
								ioHandler.onRead(key);
							}
							if (key.isValid() && key.isWritable()) {
								ioHandler.onWrite();
							}
							if (key.isValid() && key.isAcceptable()) {
								ioHandler.onAccept();
							}
							if (key.isValid() && key.isConnectable()) {
								ioHandler.onConnect();
							}
						} catch (Throwable t) {
							System.err.format("Exception: %s%n", t.toString());
							// Any handler exception cancels the key, dropping that channel from
							// the selector.
							key.cancel();
						}

					}
				}

				if (channelsToFlush.size() > 0) {
					for (int index = channelsToFlush.firstEntry(); index != -1; index = channelsToFlush.nextEntry()) {
						IPCChannel channel = channelsToFlush.getValue(index);
						try {
							// Only connected channels are flushed. If a flush throws, the channel
							// is closed, and any failure in close is ignored.
							if (channel.isConnected())
								channel.flush();
						} catch (Throwable t) {
							try {
								channel.close();
							} catch (Throwable t2) {
							}
						}
					}
					// The set is cleared every pass, so a channel must be scheduled again to be
					// flushed again.
					channelsToFlush.clear();
				}
			}
		} catch (Throwable ex) {
			// Anything escaping the loop ends it, and run returns after logging.
			System.err.format("Exception: %s%n", ex.toString());
			ex.printStackTrace();
		}
	}

	public SelectionKey register(int ops, SelectableChannel channel, IOHandler handler) throws ClosedChannelException {
		// The handler becomes the key's attachment, which run casts back to IOHandler.
		return channel.register(selector, ops, handler);
	}

	public int scheduleTimer(ITimerTask task, long timeout) {
		return scheduleTimer(task, timeout, -1L);
	}

	public int scheduleTimer(ITimerTask task, long timeout, long interval) {
		return timers.scheduleTimer(timeout, interval, task);
	}

	public void rescheduleTimer(int timerId, long timeout) {
		rescheduleTimer(timerId, timeout, -1L);
	}

	public void rescheduleTimer(int timerId, long timeout, long interval) {
		timers.rescheduleTimer(timerId, timeout, interval);
	}

	public void cancelTimer(int timerId) {
		timers.cancelTimer(timerId);
	}

	public void postTaskSafe(Runnable task) {
		taskQueue.postEvent(task);
		// wakeup makes a blocked select return, so the task runs without waiting up to 200 ms.
		selector.wakeup();
	}

	public void postTaskUnsafe(Runnable task) {
		// Without a wakeup, the task runs on the next pass, possibly up to 200 ms later.
		unsafeTasks.add(task);
	}

	public void scheduleFlush(IPCChannel channel) {
		channelsToFlush.put(channel.getId(), channel);
	}
}
