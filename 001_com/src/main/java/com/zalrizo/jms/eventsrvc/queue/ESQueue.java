/*
 * Queue destination that is only a name: getQueueName and toString both return the string given to
 * the constructor, which may be null.
 */
package com.zalrizo.jms.eventsrvc.queue;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

public final class ESQueue implements Destination, Queue {

	private String queueName;

	public ESQueue(String queueName_) throws JMSException {
		this.queueName = queueName_;
	}

	public final String getQueueName() throws JMSException {
		return this.queueName;
	}

	public final String toString() {
		return this.queueName;
	}
}
