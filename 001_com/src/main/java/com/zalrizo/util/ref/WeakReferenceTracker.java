/*
 * Runs a callback after each tracked object is garbage collected. track links a weak reference
 * into a list under the head node's lock. A daemon reaper thread takes collected references off
 * the queue, unlinks them, lowers the live count and passes their callbacks to an executor.
 * Reaping the head, which refers to the tracker, ends the thread.
 */
package com.zalrizo.util.ref;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class WeakReferenceTracker implements IReferenceTracker {
	private static final AtomicInteger threadCounter = new AtomicInteger(-1);
	private static final Runnable noOpTask = new Runnable() { public void run() {} };
	private static final Executor directExecutor = new Executor() {
		public void execute(Runnable command) {
			command.run();
		}
	};

	private final ReferenceQueue<Object> referenceQueue;
	private final WeakRefChain chainHead;
	private final Thread reaperThread;
	private final int[] liveCount;
	private long totalTracked;

	public WeakReferenceTracker() {
		this(directExecutor);
	}

	public WeakReferenceTracker(Executor executor) {
		if(executor == null) {
			throw new NullPointerException("executor");
		}

		this.referenceQueue = new ReferenceQueue<Object>();
		this.liveCount      = new int[] { 0 };
		this.totalTracked   = 0;

		this.chainHead  = new WeakRefChain(this, noOpTask, this.referenceQueue);
		// The reaper gets the queue, counter and head but not the tracker, so the tracker can
		// still become unreachable and its head be enqueued.
		Reaper reaper = new Reaper(executor, this.referenceQueue, this.liveCount, this.chainHead);
		this.reaperThread = new Thread(reaper, "WeakReferenceTracker-" + threadCounter.incrementAndGet());
		this.reaperThread.setDaemon(true);
		this.reaperThread.start();
	}

	public void track(Object referent, Runnable callback) {
		if(referent == null || callback == null) {
			throw new NullPointerException("referent | callback");
		}

		WeakRefChain chainHead = this.chainHead;
		synchronized(chainHead) {
			// Linking the node into the head's list keeps the reference object itself strongly
			// reachable until the reaper removes it.
			chainHead.combine(new WeakRefChain(referent, callback, this.referenceQueue));
			++this.liveCount[0];
			++this.totalTracked;
		}
	}

	public int size() {
		synchronized(this.chainHead) {
			return this.liveCount[0];
		}
	}

	public long total() {
		synchronized(this.chainHead) {
			return this.totalTracked;
		}
	}

	Thread internalThread() {
		return this.reaperThread;
	}

	static class Reaper implements Runnable {
		private final Executor executor;
		private final ReferenceQueue<Object> queue;
		private final int[] liveCounter;
		private final Object lock;

		Reaper(Executor executor, ReferenceQueue<Object> queue, int[] liveCounter, Object lock) {
			this.executor = executor;
			this.queue = queue;
			this.liveCounter = liveCounter;
			this.lock = lock;
		}

		public void run() {
			WeakRefChain chain;
			boolean bContinue;

			do {
				chain = null;
				try {
					chain = (WeakRefChain)this.queue.remove();
				} catch(InterruptedException ignore) {}
				// An interrupt leaves chain null and just resumes waiting.
				bContinue = chain == null || process(chain);
			} while(bContinue);
		}

		boolean process(WeakRefChain chain) {
			boolean result;
			chain.clear();
			synchronized(this.lock) {
				// The head is not counted, so the count drops below zero once the head is reaped
				// with no tracked item left; false then ends the reaper loop.
				result = --this.liveCounter[0] >= 0;
				chain.exclude();
			}
			try {
				this.executor.execute(chain.info());
			} catch(Throwable ignore) {}
			return result;
		}
	}
}
