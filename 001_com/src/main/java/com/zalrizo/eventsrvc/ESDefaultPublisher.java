package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;

/**
 * This is the default implementation of a publisher that advertises on
 * topic(s) and publishes events through an event broker.
 */
public class ESDefaultPublisher implements IESPublisher {

	/**
	 * Uses the global event broker and advertises on no topics.
	 */
	public ESDefaultPublisher() {
		this(null);
	}
	
	public ESDefaultPublisher(ESTopic[] topics) {
		this(topics, EventService.getEventBroker());
	}
	
	/**
	 * Initializes a publisher and advertises on the given topics.
	 * @param topics The topic(s) on which to advertise.
	 * @param broker The event broker to which the
	 *        advertisement and publication are delivered.
	 */
	public ESDefaultPublisher(ESTopic[] topics,
			IESEventBroker broker) {
		eventBroker_ = broker;
		id_ = generateId();
		advertise(topics);
	}
	
	public void advertise(ESTopic[] topics) {
	    if (null != topics) {
	        // Topics are advertised from last to first.
	        for (int lcount = topics.length - 1; lcount >= 0; --lcount) {
	        	advertise(topics[lcount]);
	        }
	    }
	}
	
	public void advertise(ESTopic topic) {
		eventBroker_.advertise(this, topic);
	}
	
	public void unadvertise(ESTopic[] topics) {
	    if (null != topics) {
	        for (int lcount = topics.length - 1; lcount >= 0; --lcount) {
	        	unadvertise(topics[lcount]);
	        }
	    }
	}

	public void unadvertise(ESTopic topic) {
		eventBroker_.unadvertise(this, topic);
	}

	public void publish(ESEventBase[] events) {
        // Events are published in reverse array order, so the last element goes out first.
        for(int lcount = events.length - 1; lcount >= 0; --lcount) {
            eventBroker_.publish(this, events[lcount]);
        }
    }

    public void publish(ESEventBase event) {
		eventBroker_.publish(this, event);
	}

	/**
	 * Notifications are ignored.
	 */
	@Override
	public void notify(ESEventBase notificationEvent) {
    }

	@Override
	public int getPublisherId() {
		return id_;
	}

	/** Last unique id generated */
	protected static int NextID_;

	/**
	 * Generates a unique id.
	 * @return An integer which is unique within the current JVM.
	 */
	public static synchronized int generateId() {
		// Wraps from Integer.MAX_VALUE back to 1, so ids are always positive and repeat only after
		// 2^31-1 calls. 0 marks a publisher with no id. This counter is separate from
		// ESDefaultSubscriber's, so a publisher and a subscriber can share an id.
		if (Integer.MAX_VALUE == NextID_) {
			NextID_ = 1;
		} else {
			++NextID_;
		}
		return NextID_;
	}

	/** Instance variables. */
	protected int id_ = 0;
	protected IESEventBroker eventBroker_;
}
