/*
 * Subscribes a subscriber to the broker's admin topic and passes each admin event to a handler
 * method chosen by the event's runtime type. initialize must run before close or toString, because
 * it sets the broker and subscriber that both read. close unsubscribes at most once, on a shared
 * cached thread pool, so it returns without waiting for the broker.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESPublisherAdvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESPublisherUnadvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberSubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberUnsubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionNotificationAdminEvent;
import com.zalrizo.protocol.DefaultThreadFactory;
import com.zalrizo.util.GlobalSystem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The default admin listener
 */
public class ESDefaultAdminEventListener implements IESAdminEventListener {
	
	/** The asynchronous executor 
	 *  (used to spawn a thread to unsubscribe from the admin event queue on closing).
	 */
	protected static final ExecutorService Executor_ =
		Executors.newCachedThreadPool(new DefaultThreadFactory("Admin unsubscribe") {
			/*
			 * (non-Javadoc)
			 * @see com.zalrizo.protocol.DefaultThreadFactory#generateNamePrefix(String)
			 */
			@Override
			protected String generateNamePrefix(String name) {
				// Adds a dash to the given name to form the thread-name prefix.
				return name + '-';
			} 
		});
	
	// Instance variables
	protected final IESAdminEventHandler adminEventHandler_;
	/**
	 * Stays null until initialize runs.
	 */
	protected ESEventBroker eventBroker_;
	protected ESDefaultSubscriber subscriber_;
	/**
	 * Set only by close and never cleared, so a later close does nothing.
	 */
	protected boolean isClosed_;
	
	/**
	 * Constructor.
	 * @param handler the handler to be notified of the admin event.
	 */
	public ESDefaultAdminEventListener(IESAdminEventHandler handler) {
		adminEventHandler_ = handler;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + '@' + hashCode() + ' ' +
		   eventBroker_.getAdminTopic();
	}
	
	/*
	 * (non-Javadoc)
	 * @see IESAdminEventListener#initialize(ESEventBroker, String)
	 */
	@Override
	public void initialize(ESEventBroker broker,
			String brokerInstanceId) {
		// Broker and subscriber are assigned under the same lock close holds, so close sees either
		// both set or the subscriber still null.
		synchronized (this) {
			eventBroker_ = broker;
			subscriber_ = new ESDefaultSubscriber(brokerInstanceId, eventBroker_, null);
		}
		// The listener is set before subscribing so events are forwarded rather than queued;
		// setEventListener also delivers anything already queued.
		subscriber_.setEventListener(this);
		subscriber_.subscribe(eventBroker_.getAdminTopic());
	}
	
	/*
	 * (non-Javadoc)
	 * @see IESAdminEventListener#close()
	 */
	@Override
	public synchronized void close() {
		// If initialize never ran there is nothing to unsubscribe.
		if (!isClosed_ && null != subscriber_) {
			isClosed_ = true;
			Executor_.execute(new Runnable() {
				@Override
				public final void run() {
				    try {
					    // The task reads the fields when it runs, not when close was called.
					    subscriber_.unsubscribe(eventBroker_.getAdminTopic());
				    } catch (Throwable t) {    
				    	// Failures are only logged, since no caller waits on this task.
				    	GlobalSystem.getLogFacility().error().write(t);
				    }
				}
			});
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see IESEventListener#getQueueSize()
	 */
	@Override
	public int getQueueSize() {
		// Holds no queue of its own, so it always reports zero.
		return 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see IESEventListener#onEvent(ESEventBase)
	 */
	@Override
	public boolean onEvent(ESEventBase event) throws ESException {
		// Event types not matched below are ignored.
		if (event instanceof ESPublisherUnadvertiseAdminEvent) {
			adminEventHandler_.onPublisherRemoved(
				(ESPublisherUnadvertiseAdminEvent) event);
		} else if (event instanceof ESSubscriberUnsubscribeAdminEvent) {
			adminEventHandler_.onSubscriberRemoved(
					(ESSubscriberUnsubscribeAdminEvent) event);
		} else if (event instanceof ESPublisherAdvertiseAdminEvent) {
			adminEventHandler_.onPublisherAdded(
					(ESPublisherAdvertiseAdminEvent) event);
		} else if (event instanceof ESSubscriberSubscribeAdminEvent) {
			adminEventHandler_.onSubscriberAdded(
					(ESSubscriberSubscribeAdminEvent) event);
		} else if (event instanceof ESSubscriptionNotificationAdminEvent) {
			adminEventHandler_.onSubscriberNotification(
					(ESSubscriptionNotificationAdminEvent) event);
		}
		// Returns true for every event, including ignored ones.
		return true;
	}
}
