/*
 * Queue session that creates ESQueueSender producers and ESQueueReceiver consumers. createProducer
 * and createConsumer check isClosed while holding the event broker's monitor, so creation cannot
 * interleave with other code synchronized on that broker. createSender builds a sender directly
 * without that check. Every variant taking a message selector or noLocal throws JMSException.
 */
package com.zalrizo.jms.eventsrvc.queue;

import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

public final class ESQueueSession extends ESSession implements QueueSession {

	public ESQueueSession(ESConnection parent, boolean transactedSession) {
		super(parent, transactedSession);
	}
	@Override
	public final QueueReceiver createReceiver(Queue queue)
			throws JMSException {
		// The cast holds because createConsumer constructs an ESQueueReceiver.
		return (QueueReceiver)createConsumer(queue);
	}
	@Override
	public final QueueReceiver createReceiver(Queue queue, String messageSelector)
			throws JMSException {
		throw new JMSException("Method not supported.");
	}

	@Override
	public final QueueSender createSender(Queue queue) throws JMSException {
		return new ESQueueSender(this, queue);
	}
	@Override
	public final MessageProducer createProducer(Destination destination) throws JMSException {
		synchronized(getEventBroker()) {
			if (isClosed() == true) {
				throw new JMSException("Cannot create producer because the session is closed");
			}
			// A destination that is not a Queue fails here with ClassCastException.
			return new ESQueueSender(this, (Queue) destination);
		}
	}
	@Override
	public final MessageConsumer createConsumer(Destination destination) throws JMSException {
		synchronized(getEventBroker()) {
			if (isClosed() == true) {
				throw new JMSException("Cannot create consumer because the session is closed");
			}
			// No subscription synchronizer is passed; the receiver is built with null.
			return new ESQueueReceiver(this, (Queue) destination, null);
		}
	}
	@Override
	public final MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		throw new JMSException("Method not supported.");
	}
	@Override
	public final MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		throw new JMSException("Method not supported.");
	}
}
