package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.IEventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class acts as a component that tracks the dispatch of broker-queued
 * events to local subscribers.
 */
public class ESEventDispatchTracker
{
	/**
	 * Maps a pending message to the subscribers that have not yet completed its dispatch; an entry
	 * is removed once its list becomes empty.
	 */
	protected Map<ESMessage,List<IESEventListener>> subscribersByMsg_;
	/**
	 * Reverse index of subscribersByMsg_, so that removing a subscriber can find every message
	 * still waiting on it.
	 */
	protected Map<IESEventListener,List<ESMessage>> messagesBySub_;
	protected IEventDispatcher callbackInvoker_;
	protected EventQueue eventQueue_;
	protected ESEventBroker eventBroker_;
	

	/*
	 * Constructor
	 */
	public ESEventDispatchTracker(ESEventBroker broker)
	{
		eventBroker_ = broker;
		
		subscribersByMsg_ = new HashMap<ESMessage, List<IESEventListener>>();
		messagesBySub_ = new HashMap<IESEventListener, List<ESMessage>>();
		
		// Callbacks run on the queue's own thread, not on the thread that reports completion, so
		// callers never run callback code while holding this tracker's lock.
		callbackInvoker_ = new CallbackInvoker();
		eventQueue_ = new EventQueue(callbackInvoker_, eventBroker_.getId() + ".tracker");
		eventQueue_.startDispatching();
	}
	
	public void terminate()
	{
		// Stops the dispatch thread before clearing, so that pending callbacks are dropped rather
		// than invoked.
		eventQueue_.stopDispatching();
		eventQueue_.clear();
	}
	
	
	/**
	 * This method associates the given message with the given subscribers (event listeners), 
	 * then waits for those subscribers to signal completion of processing of the message, 
	 * after which the callback specified in the message will be invoked.
	 * <p>If the callback is null, the event dispatch completion is ignored. If the
	 * arrays of subscribers are null or empty, then the completion callback is
	 * immediately queued for invocation (assuming that the message has a non-null callback).
	 * 
	 * @param message The message to be dispatched
	 * @param priorityListeners An array of priority subscribers to the given message (may be null or empty)
	 * @param lowPriorityListeners An array of low priority subscribers to the given message (may be null or empty)
	 */
	public void waitForDispatch(ESMessage message, 
								IESEventListener[] priorityListeners, 
								IESEventListener[] lowPriorityListeners)
	{
		// Notify that dispatch is complete if there are no subscribers
		if (null != priorityListeners && 0 == priorityListeners.length)
			priorityListeners = null;
		
		// An empty array is treated like null, so a message whose subscriber arrays are both empty
		// completes at once.
		if (null != lowPriorityListeners && 0 == lowPriorityListeners.length)
			lowPriorityListeners = null;
		
		if (null == priorityListeners && null == lowPriorityListeners)
		{
			invokeCallbackOnDispatchCompleted(message);
		}
		else
		{
			// Both lists are registered under one lock, so a completion that arrives early cannot
			// see a partial subscriber list and fire the callback too soon.
			synchronized (this)
			{
				if (null != priorityListeners)
					waitForDispatchToComplete(message, priorityListeners);
				
				if (null != lowPriorityListeners)
					waitForDispatchToComplete(message, lowPriorityListeners);
			}
		}
	}
	

	/**
	 * This method is called when a subscriber has completed dispatch of the 
	 * specified message. 
	 * 
	 * @param message
	 * @param subscriber
	 */
	public void onDispatchComplete(ESMessage message, IESEventListener subscriber)
	{
		// If the message is null or it does not have a callback, do nothing
		if (null == message || null == message.getCallback())
			return;
		
		synchronized (this)
		{
			List<ESMessage> messages = messagesBySub_.get(subscriber);
			// The message may already have been dropped by onSubscriberRemoved, so a miss is
			// logged but is not fatal.
			if (null == messages || ! messages.remove(message))
			{
				EventService.getLogFacility().warning().write(eventQueue_.getName() + " mismatched message [" +
												message + "] and subscriber [" + subscriber + "]");
			}
	
			List<IESEventListener> subscribers = subscribersByMsg_.get(message);
			if (null != subscribers && subscribers.remove(subscriber))
			{
				if (subscribers.isEmpty())
				{
					subscribersByMsg_.remove(message);
				}
				else
				{
					if (EventService.MED_DEBUG_LEVEL
						<= eventBroker_.getDebugLevel())
					{
						EventService.getLogFacility().debug().write(
								new Object[]
								{ "Waiting to dispatch [", message, "] to ",
										Integer.valueOf(subscribers.size()),
										" more subscribers; completed dispatch to ",
										subscriber },
								eventBroker_.isDebugOutputToConsole());
					}
					// Other subscribers are still pending, so the null message skips the callback
					// below.
					message = null;
				}
			}
			else
			{
				EventService.getLogFacility().warning().write(eventQueue_.getName() + " mismatched subscriber [" +
												subscriber + "] and subscriber [" + message + "]");
				// An unknown pairing must not fire the callback, or it could run before the real
				// subscribers finish.
				message = null;
			}
		}
		
		// Posted outside the lock; nothing is posted when message is null.
		if (null != message)
			invokeCallbackOnDispatchCompleted(message);
	}
	

	/**
	 * This method is called when a subscriber is removed.
	 * @param subscriber
	 */
	public void onSubscriberRemoved(IESEventListener subscriber)
	{
		synchronized (this)
		{
			// Notify message dispatchers if this subscriber was last in the list
			List<ESMessage> messages = messagesBySub_.remove(subscriber);
			if (null != messages && ! messages.isEmpty())
			{
				if (EventService.MED_DEBUG_LEVEL
					<= eventBroker_.getDebugLevel())
				{
					EventService.getLogFacility().debug().write(
							new Object[]
							{ "Subscriber removed, ES will not wait for dispatch to ", subscriber },
							eventBroker_.isDebugOutputToConsole());
				}
				// Iterates backwards because each pass removes element i from the same list.
				for (int i = messages.size() - 1; 0 <= i; i-- )
				{
					ESMessage message = messages.remove(i);
					// Get the list of subscribers waiting for this message
					List<IESEventListener> subscribers = subscribersByMsg_
							.get(message);
					// A subscriber listed twice for one message, for example through two execution
					// contexts, is removed only once here.
					if (null != subscribers && subscribers.remove(subscriber))
					{
						// If there are no more subscribers then remove the map
						// entry and invoke the callback
						if (subscribers.isEmpty())
						{
							subscribersByMsg_.remove(message);
							// Invoke the callback
							invokeCallbackOnDispatchCompleted(message);
						}
					}
					else
					{
						EventService.getLogFacility()
								.warning()
								.write(eventQueue_.getName()
										+ " mismatched subscriber ["
										+ subscriber + "] and subscriber ["
										+ null + "]");
					}
				}
			}
		}
	}
	

	/*
	 * This method records the given listeners as subscribers whose 
	 * dispatch of the message is pending. "Waiting" means that a record 
	 * in the tracker is kept, and the record is removed later.
	 * 
	 * @param message
	 * @param listeners
	 */
	protected void waitForDispatchToComplete(ESMessage message, IESEventListener[] listeners)
	{
		if (null == listeners)
			return;
		
		List<IESEventListener> subscribers = subscribersByMsg_.get(message);
		if (null == subscribers)
		{
			subscribers = new ArrayList<IESEventListener>();
			subscribersByMsg_.put(message, subscribers);
		}

		for (IESEventListener listener : listeners)
		{
			if (listener instanceof IESExecutionContext)
			{
				// Recursively add listeners for this execution context
				IESExecutionContext executionContext = (IESExecutionContext)listener;
				// An execution context is expanded into its own listeners for the message's topic;
				// this assumes every message is an ESEventBase.
				waitForDispatchToComplete(message, executionContext.getListenerProvider()
												.getEventListeners(((ESEventBase)message).getTopic(), 
																executionContext));
			}
			else
			{
				// Duplicates are kept, so a listener added twice must report completion twice
				// before the callback fires.
				subscribers.add(listener);
				
				// Add the message to the list associated with the subscriber
				List<ESMessage> messages = messagesBySub_.get(listener);
				if (null == messages)
				{
					messages = new ArrayList<ESMessage>();
					messagesBySub_.put(listener, messages);
				}
				
				messages.add(message);
				if (EventService.MED_DEBUG_LEVEL <= eventBroker_.getDebugLevel())
				{
					EventService.getLogFacility().debug().write(
						new Object[] {"Waiting for subscriber ", listener, " to process ", message}, 
						eventBroker_.isDebugOutputToConsole());
				}
			}
		}
	}
	

	/*
	 * This method adds the given message to the queue of messages whose 
	 * callbacks are invoked after dispatch to all subscribers is completed.
	 * 
	 * @param message
	 */
	protected void invokeCallbackOnDispatchCompleted(ESMessage message)
	{
		if (EventService.MED_DEBUG_LEVEL <= eventBroker_.getDebugLevel())
		{
			EventService.getLogFacility().debug().write(
				new Object[] {"Dispatch has been completed for ", message}, 
				eventBroker_.isDebugOutputToConsole());
		}
		
		eventQueue_.postEvent(message);
	}
	
	
	/*
	 * Invokes the dispatch completed callback of queued messages
	 */
	protected class CallbackInvoker implements IEventDispatcher
	{
		public void dispatchEvent(Object obj)
		{
			ESMessage message = (ESMessage)obj;
			// A null callback is skipped here, since waitForDispatch may post messages that have
			// no callback.
			if (null != message.getCallback())
			{
				if (EventService.MED_DEBUG_LEVEL <= eventBroker_.getDebugLevel())
				{
					EventService.getLogFacility().debug().write(
							new Object[] { "Invoking dispatch completed callback for ",
								message }, eventBroker_.isDebugOutputToConsole());
				}
				message.getCallback().onDispatchCompleted(message);
			}
		}
	}
}
