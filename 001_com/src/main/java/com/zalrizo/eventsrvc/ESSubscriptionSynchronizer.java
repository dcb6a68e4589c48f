package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESSubscriptionSyncReplyEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to synchronize subscriptions with event brokers.
 */
public class ESSubscriptionSynchronizer
{
	protected Set<ESTopic> subscriptions_;
	protected StringBuilder buffer_;
	protected ESEventBroker eventBroker_;

	// Wait attributes
	protected boolean isWaiting_;


	/*
	 * Constructor
	 */
	public ESSubscriptionSynchronizer(ESEventBroker eventBroker)
	{
		subscriptions_ = new HashSet<>();
		buffer_ = new StringBuilder();
		
		eventBroker_ = eventBroker;
	}
	

	/**
	 * This method adds the 'topic' to the list of topics for which this synchronizer
	 * is waiting for a completion event.
	 * 
	 * @param topic
	 */
	public synchronized void addSubscription(ESTopic topic)
	{
		subscriptions_.add(topic);
	}
	

	/**
	 * This method removes the 'topic' from the list of topics for which this synchronizer
	 * is waiting for a completion event.
	 * 
	 * @param topic
	 */
	public synchronized void rmvSubscription(ESTopic topic)
	{
		// Notifies waiters only when this removal empties the set; removing an absent topic does
		// nothing.
		if (subscriptions_.remove(topic) && subscriptions_.isEmpty())
		{
			notifyThatAllSubscriptionsAreCompleted();
		}
	}
	

	/**
	 * This method removes the topic of the given event from the list of topics for which 
	 * this synchronizer is waiting for a completion event.
	 * 
	 * @param evt
	 * 
	 * @return true if no more subscriptions are pending, false otherwise
	 */
	public synchronized boolean onSubscriptionCompleted(ESSubscriptionSyncReplyEvent evt)
	{
		return onSubscriptionCompleted(evt.getTopic());
	}
	

	/**
	 * This method removes the 'topic' from the list of topics for which this synchronizer
	 * is waiting for a completion event.
	 * 
	 * @param topic
	 * 
	 * @return true if no more subscriptions are pending, false otherwise
	 */
	public synchronized boolean onSubscriptionCompleted(ESTopic topic)
	{
		if (subscriptions_.remove(topic))
		{
			// Log some info only if in the interest topic filter
			if (TopicFilter.getInstance().isMatch(topic))
			{
				// buffer_ is reused across calls; this is safe only because the method is
				// synchronized.
				buffer_.setLength(0);
				buffer_.append("Subscription [").append(topic);
				buffer_.append("] completed on ");
				buffer_.append(eventBroker_.getName());
				buffer_.append("; pending=").append(subscriptions_.size());
				EventService.getLogFacility().debug().write(
						buffer_.toString(), eventBroker_.isDebugOutputToConsole());
			}
		}

		// Signal thread to continue here 
		if (subscriptions_.isEmpty())
		{
			notifyThatAllSubscriptionsAreCompleted();
			return true;
		}
		else
			return false;
	}
	

	/**
	 * This method notifies all listeners on this instance that all
	 * subscriptions have been completed.
	 */
	public synchronized void notifyThatAllSubscriptionsAreCompleted()
	{
		notifyAll();
	}


	/**
	 * This method returns whether there are no pending subscriptions, ie. subscriptions
	 * for which we wait a completed status.
	 * 
	 * @return
	 */
	public synchronized boolean areAllSubscriptionsCompleted()
	{
		return subscriptions_.isEmpty();
	}

	
	/**
	 * This method returns the number of subscriptions for which this synchronizer is waiting. 
	 * You can use this information only for status information, not to do any synchronization. 
	 * 
	 * @return
	 */
	public synchronized int getWaitingSubscriptionCount()
	{
		return subscriptions_.size();
	}
	
	
	/**
	 * This is a convenience method that calls "waitForSubscriptionsToComplete(long)" with
	 * no timeout value.
	 * 
	 * @see #waitForSubscriptionsToComplete(long)
	 */
	public synchronized int waitForSubscriptionsToComplete()
	{
		return waitForSubscriptionsToComplete(0);
	}
	
	
	/**
	 * This convenience method is a wrapper around "waitForSubscriptionsToComplete(long, int)"
	 * passing it the 'timeout' value and zero nanoseconds duration.
	 * 
	 * @param timeout same as for Object.wait(long, int)
	 * 
	 * @see Object#wait(long)
	 */
	public synchronized int waitForSubscriptionsToComplete(long timeout)
	{
		return waitForSubscriptionsToComplete(timeout, 0);
	}

	
	/**
	 * This method is used to wait for all the subscriptions to complete.
	 * <p>Waiting ends when no subscriptions are pending, when {@link #interrupt()}
	 * is called, when the waiting thread is interrupted or when the timeout
	 * has elapsed.
	 * 
	 * @param timeout same as for Object.wait(long, int)
	 * @param nanoseconds same as for Object.wait(long, int)
	 * 
	 * @return the number of remaining subscriptions
	 * 
	 * @see Object#wait(long, int)
	 */
	public synchronized int waitForSubscriptionsToComplete(long timeout, int nanoseconds)
	{
		try
		{
			// isWaiting_ is shared by all waiters, so interrupt() or any waiter finishing clears
			// it for the other waiters too.
			isWaiting_ = true;
			long start = System.nanoTime();
			long remaining = timeout;
			
			while (! subscriptions_.isEmpty() && isWaiting_)
			{
				// wait releases the monitor, so completions can arrive; the loop re-checks after
				// spurious wakeups. A timeout ends the whole wait once it has elapsed.
				wait(remaining, nanoseconds);
				if (timeout > 0 || nanoseconds > 0)
				{
					remaining = timeout - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
					if (remaining <= 0)
						break;
				}
			}
			
			// Either all subscriptions completed or the wait was interrupted
			return subscriptions_.size();
		}
		catch (InterruptedException ex)
		{
			// The thread's interrupt status is not restored; the remaining count is returned
			// instead.
			EventService.getLogFacility().warning().write(ex);
			return subscriptions_.size();
		}
		finally
		{
			isWaiting_ = false;
		}
	}
	
	
	/**
	 * This method allows a Thread waiting for subscriptions to interrupt its
	 * waiting.
	 */
	public synchronized void interrupt()
	{
		isWaiting_ = false;
		notifyAll();
	}
}
