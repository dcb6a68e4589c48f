/*
 * Factory for queue connections. createConnection supplies an ESQueueConnection to the base
 * factory, and both createQueueConnection variants return the connection_ field held by the base
 * factory, cast to QueueConnection, without using the credentials.
 */
package com.zalrizo.jms.eventsrvc.queue;

import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESConnectionConfig;
import com.zalrizo.jms.eventsrvc.ESConnectionFactory;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public final class ESQueueConnectionFactory extends ESConnectionFactory implements QueueConnectionFactory {

	public ESQueueConnectionFactory(ESConnectionConfig config) {
		super(config);
	}
	public final QueueConnection createQueueConnection() throws JMSException {
		return (QueueConnection)connection_;
	}
	public final QueueConnection createQueueConnection(String userName,
			String password) throws JMSException {
		return (QueueConnection)connection_;
	}
	protected final ESConnection createConnection(ESConnectionFactory factory) {
		return new ESQueueConnection(factory);
	}
}
