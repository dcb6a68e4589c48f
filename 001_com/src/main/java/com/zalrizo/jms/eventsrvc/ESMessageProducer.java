/*
 * Adapts the event-service publisher to the JMS MessageProducer interface, with each producer
 * bound to one topic destination. The constructor validates that topic, builds a publisher on the
 * session's event broker and registers the producer with the session. close undoes the
 * registration once. send stamps an event that has no topic with the destination, or wraps it as a
 * republished event when it already carries a different topic, and then publishes it. Delivery
 * settings are fixed: the setters do nothing, the getters return constants, and the overloads that
 * take delivery mode, priority and time to live throw.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.ESDefaultPublisher;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.ESTopicPath;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.eventsrvc.event.ESRepublishedEvent;
import com.zalrizo.util.GlobalSystem;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public abstract class ESMessageProducer implements MessageProducer {
    private ESSession session;
    private ESDefaultPublisher publisher;
    private Destination destination;
    /**
     * Makes close idempotent: only the call that flips this from false to true does the cleanup.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    protected ESMessageProducer(ESSession session, Destination destination) {
	this.session = session;
	this.destination = destination;

	// Runs before the publisher is built and before the producer registers with the session, so a
	// rejected destination leaves no registration behind.
	ESMessageProducer.validateDestination(this.destination);

	// The destination must be an ESTopic; any other Destination type fails with a
	// ClassCastException.
	publisher = new ESDefaultPublisher(new ESTopic[] { (ESTopic) this.destination }, this.session.getEventBroker());

	this.session.addMessageProducer(this);
    }

    /**
     * The setters below discard their argument, so the matching getters always report the same
     * values: IDs and timestamps on, non-persistent delivery, default priority and default time to
     * live.
     */
    public final void setDisableMessageID(boolean disableMessageId) throws JMSException {
    }

    public final boolean getDisableMessageID() throws JMSException {
	return false;
    }

    public final void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws JMSException {
    }

    public final boolean getDisableMessageTimestamp() throws JMSException {
	return false;
    }

    public final void setDeliveryMode(int deliveryMode) throws JMSException {
    }

    public final int getDeliveryMode() throws JMSException {
	return DeliveryMode.NON_PERSISTENT;
    }

    public final void setPriority(int priority) throws JMSException {
    }

    public final int getPriority() throws JMSException {
	return Message.DEFAULT_PRIORITY;
    }

    public final void setTimeToLive(long timeToLive) throws JMSException {
    }

    public final long getTimeToLive() throws JMSException {
	return Message.DEFAULT_TIME_TO_LIVE;
    }

    public final void close() throws JMSException {
	// Locks on the session's broker object, and the compare-and-set lets only the first caller
	// unadvertise and deregister; a second close returns at once.
	synchronized (session.getEventBroker()) {
	    if (!closed.compareAndSet(false, true))
		return;

	    publisher.unadvertise((ESTopic) this.destination);
	    session.rmvMessageProducer(this);
	}
    }

    public final Destination getDestination() throws JMSException {
	return this.destination;
    }

    public final void send(Message message) throws JMSException {
	send(this.destination, message);
    }

    public final void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
	// Throws the unchecked UnsupportedOperationException, not a JMSException.
	throw new UnsupportedOperationException("send with deliveryMode, priority and timeToLive is not supported.");
    }

    public final void send(javax.jms.Destination destination, javax.jms.Message message) throws JMSException {
	ESTopic destinationTopic = (ESTopic) destination;
	ESEventBase eventBase = (ESEventBase) message;

	// Example: an event already on topic "x" sent to topic "y" is wrapped in a new
	// ESRepublishedEvent. An event already on "y" is rejected when it cannot be republished and
	// its originating broker id is non-zero. An event with no topic passes through to be stamped.
	if ((null != eventBase.getTopic()) && (!destinationTopic.equals(eventBase.getTopic()))) {
	    message = eventBase = new ESRepublishedEvent(eventBase);
	} else if (!eventBase.canBeRepublished() && (0 != eventBase.getOriginatingEventBrokerId())) {
	    throw new IllegalStateException("Not permitted to publish any given event more than once on the same topic - " + destinationTopic);
	}

	// Only a topic-less event gets the destination, set on both the JMS header and the event
	// itself; message and eventBase point at the same object here.
	if (null == eventBase.getTopic()) {
	    message.setJMSDestination(destination);
	    ESEventUtilities.setTopic(eventBase, destinationTopic);
	}

	publisher.publish(eventBase);
    }

    public final void send(javax.jms.Destination destination, javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
	throw new UnsupportedOperationException("send with deliveryMode, priority and timeToLive is not supported.");
    }

    protected int getConsumerCount() {
	try {
	    // Counts the broker's subscribers on this producer's topic. A JMSException is logged and
	    // the method returns 0.
	    return ((ESEventBroker) session.getEventBroker()).getSubscriberCount((ESTopic) getDestination());
	} catch (JMSException e) {
	    GlobalSystem.getLogFacility().error().write(e);
	}

	return 0;
    }

    /**
     * Checks each segment that ESTopicPath reports. A null or empty segment is rejected, as is any
     * segment containing ">", "*" or "?", such as "*" or "a?b", because a send destination must
     * name one concrete topic.
     */
    protected final static void validateDestination(Destination destination) {
	final ESTopicPath topicPath = new ESTopicPath((ESTopic) destination);
	final int pathCount = topicPath.getCount();

	for (int nxtPathCmpIdx = 0; nxtPathCmpIdx < pathCount; ++nxtPathCmpIdx) {
	    final String nxtPathComponent = (String) topicPath.getPathComponent(nxtPathCmpIdx);

	    if ((null == nxtPathComponent) || (0 == nxtPathComponent.length()))
		throw new IllegalArgumentException("Destinations are not permitted to have a NULL or empty segment: " + destination);

	    if ((-1 != nxtPathComponent.indexOf(">")) || (-1 != nxtPathComponent.indexOf("*")) || (-1 != nxtPathComponent.indexOf("?")))
		throw new IllegalArgumentException("Destinations used for sending cannot have wild symbols: " + destination);
	}
    }
}
