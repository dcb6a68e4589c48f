package com.zalrizo.recorddata.entitlement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Executor that runs each task at once in the calling thread, one task at a time: a task submitted
 * while another one runs in another thread waits for it. Futures returned by submit are therefore
 * done when submit returns.
 */
final class SerialExecutorService extends AbstractExecutorService
{
	private final Object lock = new Object();
	private volatile boolean shutdown;

	@Override
	public void execute(Runnable command)
	{
		// The shutdown check comes before the lock, so a thread already past it still runs its
		// task after shutdown.
		if (shutdown)
		{
			throw new RejectedExecutionException("Executor has been shut down");
		}
		// The lock makes tasks from different threads run one at a time. Because synchronized is
		// reentrant, a task that calls execute runs the nested task at once in the same thread.
		synchronized (lock)
		{
			// An exception from the task reaches the caller; leaving the synchronized block
			// releases the lock.
			command.run();
		}
	}

	@Override
	public void shutdown()
	{
		shutdown = true;
	}

	/**
	 * Nothing is ever queued, so no task is returned.
	 */
	@Override
	public List<Runnable> shutdownNow()
	{
		shutdown = true;
		return Collections.emptyList();
	}

	@Override
	public boolean isShutdown()
	{
		return shutdown;
	}

	@Override
	public boolean isTerminated()
	{
		return shutdown;
	}

	/**
	 * Tasks run within execute, so there is nothing to wait for.
	 */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
	{
		return shutdown;
	}
}
