package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESSubscriptionSyncReplyEvent;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A default implementation of A publisher-subscriber life-cycle implementation.
 * A default IESSubscriber queues up received events internally when
 * not listening.
 */
public class ESDefaultSubscriber implements IESSubscriber {
	
	/**
	 * Constructor, uses the default event service service broker.
	 *  @param name the name of the subscriber.
	 */
	public ESDefaultSubscriber(String name) {
		this(name, EventService.getEventBroker(), null);
	}

	/**
	 * Constructor for a subscriber that may synchronize.
	 *  @param name the name of the subscriber.
	 *  @param broker the event service broker to which the subscriber
	 *  is communicating.
	 *  @param synchronizer an event synchronizer, if we are using one.
	 * (null otherwise).
	 */
	public ESDefaultSubscriber(String name,
			IESEventBroker broker,
			ESSubscriptionSynchronizer synchronizer) {
		name_ = name;
		id_ = generateId();
		eventBroker_ = broker;
		synchronizer_ = synchronizer;
		eventQueue_ = new ArrayDeque<ESEventBase>();
	}

	public boolean subscribe(ESTopic topic) {
		return eventBroker_.subscribe(this, topic, synchronizer_);
	}
	
	public boolean subscribe(ESTopic[] topics) {
		return eventBroker_.subscribe(this, topics, synchronizer_);
	}
	
	public boolean unsubscribe(ESTopic topic) {
		return eventBroker_.unsubscribe(this, topic, synchronizer_);
	}
	
	public boolean unsubscribe(ESTopic[] topics) {
		return eventBroker_.unsubscribe(this, topics, synchronizer_);
	}
	
	/**
	 * Requires the broker to be an ESEventBroker, as do receiveEvent and onEvent.
	 */
	public void uninitialize() {
		((ESEventBroker) eventBroker_).getEventDispatchTracker().onSubscriberRemoved(this);
	    synchronized (eventQueue_) {
	    	eventQueue_.clear();
	    }
	}
	
	public final String getName() {
		return name_;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + '@' + hashCode() + ' ' +
		   getName();
	}
	
	public boolean isSubscribed(ESTopic topic) {
		return eventBroker_.isSubscribed(topic, this);
	}
	
	public void setEventListener(IESEventListener listener) {
		// Pending events go to the new listener under the queue lock before listener_ is set.
		// Events arriving meanwhile queue behind them, so order is kept.
		synchronized (eventQueue_) {
			/*
			 *  Dispatch any events in the queue now.
			 */
			if (! eventQueue_.isEmpty()) {
				if (listener instanceof IESExtendedSubscriber) {
					IESExtendedSubscriber esl = (IESExtendedSubscriber) listener;
					for (ESEventBase pending : eventQueue_) {
						((ESEventBroker) eventBroker_).getEventDispatchTracker().onDispatchComplete(pending, this);
						// Each failure is logged, and the remaining events are still delivered.
						try {
							esl.updateListenerWithPendingEventOnSet(pending);
						} catch (ESException se) {
							EventService.getLogFacility().error().write(se);
						}
					}
				} else {
					for (ESEventBase pending : eventQueue_) {
						((ESEventBroker) eventBroker_).getEventDispatchTracker().onDispatchComplete(pending, this);
						try {
							listener.onEvent(pending);
						} catch (ESException se) {
							EventService.getLogFacility().error().write(se);
						}
					}
				}
				eventQueue_.clear();
			}
			listener_ = listener;
		}
	}
	
	/**
	 * Takes the next queued event; only allowed while no listener is set.
	 * @return the next event, or null if the queue is empty.
	 */
	public ESEventBase receiveEvent() {
		ESEventBase event;
		synchronized (eventQueue_) {
			// Pull mode is only allowed while no listener is set.
			IESEventListener listener = listener_;
			if (null != listener) {
				throw new IllegalStateException(
				    "IESEventListener " +
					listener.getClass().getName() + " has been set.");
			} else if (eventQueue_.isEmpty()) {
		    	return null;
		    } else {
		    	event = eventQueue_.removeFirst();
		    }
		}
		((ESEventBroker) eventBroker_).getEventDispatchTracker().onDispatchComplete(event, this);
		return event;
    }
	
	/*
	 * (non-Javadoc)
	 * @see IESEventListener#onEvent(ESEventBase)
	 */
	@Override
	public final boolean onEvent(ESEventBase event) throws ESException {
        // Sync replies go to the synchronizer and are then still delivered like any other event.
        if (null != synchronizer_ && event instanceof ESSubscriptionSyncReplyEvent) {
        	if (EventService.MED_DEBUG_LEVEL <= eventBroker_.getDebugLevel() &&
        			TopicFilter.getInstance().isMatch(event.getTopic())) {
        		EventService.getLogFacility().debug().write("Subscriber " +
        		getId() + " received sync reply for " + event.getTopic() + " from event broker " +
        		event.getOriginatingEventBrokerId() + " publisher " + event.getOriginatingPublisherId());
        	}
            synchronizer_.onSubscriptionCompleted((ESSubscriptionSyncReplyEvent) event);
        }
		IESEventListener listener = listener_;
		// The volatile read avoids locking once a listener is set. The recheck under the lock
		// catches a listener set meanwhile.
		if (null == listener) {
			synchronized (eventQueue_) {
				listener = listener_;
				if (null == listener) {
					eventQueue_.addLast(event);
					return true;
				}
				// Events queued before the listener appeared are delivered ahead of this one. Here
				// an exception from the listener propagates to the caller.
				if (! eventQueue_.isEmpty()) {
					for (ESEventBase pending : eventQueue_) {
						listener.onEvent(pending);
					}
					eventQueue_.clear();
				}
			}
		}
		((ESEventBroker) eventBroker_).getEventDispatchTracker().onDispatchComplete(event, this);
		// The tracker is told the dispatch is complete before the listener runs.
		listener.onEvent(event);
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see IESEventListener#getQueueSize()
	 */
	@Override
public int getQueueSize() {
		IESEventListener listener = listener_;
		// With a listener set, its queue size is reported instead of this subscriber's queue size.
		if (null != listener) {
			return listener.getQueueSize();
		} else {
			synchronized (eventQueue_) {
				return eventQueue_.size();
			}
		}
	}
	
	public final int getId() {
		return id_;
	}

	/** Last unique id generated */
	protected static int NextID_;

	/**
	 * Generates a unique id.
	 * @return An integer which is unique within the current JVM.
	 */
	public static synchronized int generateId() {
		// Same wrap-around as ESDefaultPublisher.generateId, but with a separate counter.
		if (Integer.MAX_VALUE == NextID_) {
			NextID_ = 1;
		} else {
			++NextID_;
		}
		return NextID_;
	}

	/** Instance variables. */
	protected int id_ = 0;
	protected final String name_;
	protected final ESSubscriptionSynchronizer synchronizer_;
	protected final Deque<ESEventBase> eventQueue_;
	protected final IESEventBroker eventBroker_;
	protected volatile IESEventListener listener_;
}
