/*
 * Queue consumer whose construction and delivery come from ESMessageConsumer. getQueue casts the
 * stored destination, so it relies on the consumer having been created with a Queue.
 */
package com.zalrizo.jms.eventsrvc.queue;

import com.zalrizo.eventsrvc.ESSubscriptionSynchronizer;
import com.zalrizo.jms.eventsrvc.ESMessageConsumer;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public final class ESQueueReceiver extends ESMessageConsumer implements
		QueueReceiver {
	public ESQueueReceiver(ESSession session, Queue queue, ESSubscriptionSynchronizer subsSynchronizer_) throws JMSException {
		super(session, queue, subsSynchronizer_);
	}

	public final Queue getQueue() throws JMSException {
		return (Queue) getDestination();
	}
}
