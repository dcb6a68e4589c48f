// Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvQueue): the queue listeners' messages wait in until dispatched.
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;

public class TibrvQueue
{
	private final LinkedBlockingQueue<Runnable> events_ = new LinkedBlockingQueue<Runnable>();

	void post(Runnable event)
	{
		events_.add(event);
	}

	/**
	 * Dispatches the next waiting message, if any, without waiting.
	 *
	 * @return True if a message was dispatched.
	 */
	public boolean poll() throws TibrvException
	{
		if (!Tibrv.isValid())
			throw new TibrvException("Tibrv is not open");

		final Runnable event = events_.poll();
		if (null == event)
			return false;

		event.run();
		return true;
	}
}
