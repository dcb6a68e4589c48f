/*
 * Queue connection whose sessions are ESQueueSession instances. Both createQueueSession and
 * createSession ignore their transacted and acknowledgeMode arguments and pass false as
 * transactedSession. Everything else comes from ESConnection.
 */
package com.zalrizo.jms.eventsrvc.queue;

import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESConnectionFactory;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

public final class ESQueueConnection extends ESConnection implements
		QueueConnection {

	public ESQueueConnection(ESConnectionFactory factory) {
		super(factory);
	}

	public final QueueSession createQueueSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		return new ESQueueSession(this, false);
	}

	public final ConnectionConsumer createConnectionConsumer(
			Queue queue, String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	public final Session createSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		return new ESQueueSession(this, false);
	}
}
