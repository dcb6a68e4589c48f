/*
 * Queue producer that delegates sending to ESMessageProducer. The two-argument send validates the
 * queue before delegating, while the five-argument form passes the delivery mode, priority and
 * time-to-live straight through. getQueue casts the destination back to Queue.
 */
package com.zalrizo.jms.eventsrvc.queue;

import com.zalrizo.jms.eventsrvc.ESMessageProducer;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public final class ESQueueSender extends ESMessageProducer implements
		QueueSender {

	public ESQueueSender(ESSession session, Queue queue) {
		super(session, queue);
	}

	public final Queue getQueue() throws JMSException {
		return (Queue) getDestination();
	}

	public final void send(Queue queue, Message message) throws JMSException {
		validateDestination(queue);
		super.send(queue, message);
	}

	public final void send(Queue queue, Message message,
			int deliveryMode, int priority, long timeToLive) throws JMSException {
		super.send(queue, message, deliveryMode, priority, timeToLive);
	}

}
