package com.zalrizo.util;

import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * SwingEventDispatchingThreadAdapter directs the events posted to its 
 * EventQueue to the Thread in which Swing components are accessed 
 * (SwingUtilities.invokeLater()).
 */
public class SwingEventDispatchingThreadAdapter implements IEventDispatcher, Runnable {

	/**
	 * Initializes a new instance of the SwingEventDispatchingThreadAdapter class.
	 * @param eventDispatcher the internal event dispatcher for the EventQueue.
	 */
	public SwingEventDispatchingThreadAdapter(IEventDispatcher eventDispatcher) {
		this((String)null, eventDispatcher);
	}

	/**
	 * Initializes a new instance of the SwingEventDispatchingThreadAdapter class.
	 * @param queueName the name of the internal EventQueue, may be null.
	 * @param eventDispatcher the internal event dispatcher for the EventQueue.
	 */
	public SwingEventDispatchingThreadAdapter(String queueName, IEventDispatcher eventDispatcher) {
		this(new EventQueue(queueName), eventDispatcher);
	}
		
	/**
	 * Initializes a new instance of the SwingEventDispatchingThreadAdapter class.
	 * @param eventQueue the internal EventQueue, must be in initial state (not running).
	 * @param eventDispatcher the internal event dispatcher for the EventQueue.
	 */
	public SwingEventDispatchingThreadAdapter(EventQueue eventQueue, IEventDispatcher eventDispatcher) {
		// The queue's dispatcher is replaced by this adapter, which would conflict with a queue
		// that is already dispatching.
		if(eventQueue.isRunning())
			throw new IllegalArgumentException("SwingEventDispatchingThreadAdapter operates only with non-running EventQueue");
		eventQueue_ = eventQueue;
		eventQueue_.setEventDispatcher(this);
		eventDispatcher_ = eventDispatcher;
		dispatchAll_ = false;
	}
	
	/**
	 * Intentionally empty.
	 */
	@Override
	public final void run() {
	}
	/**
	 * Dispatches an event using the specified event dispatcher.
	 */
	@Override
	public final void dispatchEvent(Object event) {
		// Events that are not an Iterator are silently dropped.
		if (!(event instanceof Iterator)) 
			return;
		
		if(dispatchAll_)
			eventDispatcher_.dispatchEvent(event);
		else {
			Iterator iter = (Iterator)event;
			while(iter.hasNext())
				eventDispatcher_.dispatchEvent(iter.next());
		}
			
	}
	/**
	 * Posts a new event onto the queue.
	 * If queue was empty, it schedules this adapter with SwingUtilities.invokeLater().
	 */
	public final void postEvent(Object event) {
		// Checking for empty and posting under the queue lock means only the first event posted to
		// an empty queue schedules a Swing callback, so later ones do not schedule duplicates.
		synchronized(eventQueue_) {
			if(eventQueue_.isEmpty())
				SwingUtilities.invokeLater(this);
			eventQueue_.postEvent(event);
		}
	}	
	/**
	 * Sets the current state of the adapter.
	 * @param b state for the adapter.
	 */
	public final void setActive(boolean b) {
		// The active flag is only stored and returned here; it does not affect dispatching in this
		// class.
		active = b;
	}
	/**
	 * Sets how an event is dispatched. 
	 * @param b if true, the Iterator is passed to the event dispatcher as a regular event; 
	 * otherwise each of its elements is dispatched separately. 
	 */
	public final void setDispatchAll(boolean b) {
		dispatchAll_ = b;
	}
	/**
	 * Gets current state of the adapter.
	 * @return current state of the adapter.
	 */
	public final boolean isActive() {
		return active;
	}
	/* members */
	protected EventQueue eventQueue_;
	protected IEventDispatcher eventDispatcher_;
	private boolean active;
	private boolean dispatchAll_;
}
