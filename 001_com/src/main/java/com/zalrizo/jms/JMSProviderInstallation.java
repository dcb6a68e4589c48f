/*
 * Represents one installation of a JMS provider. For each request it resolves the connection name
 * and the connection factory name, then creates connections from factories cached per factory
 * name. Each default it chooses is written back into the JMSRequestParameters, so later steps and
 * the caller see the resolved names. initialize must be called first to create the two factory
 * caches. Subclasses supply the config and the actual factory creation.
 */
package com.zalrizo.jms;

import com.zalrizo.jms.exception.JMSProviderInitializationException;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public abstract class JMSProviderInstallation
{
	public void initialize() throws JMSProviderInitializationException
	{
		queueConnectionFactories_ = new HashMap();
		topicConnectionFactories_ = new HashMap();
	}

	public QueueConnection getQueueConnection(JMSRequestParameters xParameters) throws JMSException
	{
		String connName = xParameters.getConnectionName();
		// With no connection name, the installation's own name is used.
		if (null == connName)
		{
			// Default connection name is the installation name
			connName = getName();
			xParameters.setConnectionName(connName);
		}

		String connFactName = xParameters.getConnectionFactoryName();
		// The factory name is chosen in this order: the request's value, then the named
		// connection's config, then the installation's queue factory name, then the connection
		// name. For example, a request with none of these set for connection "main" uses the
		// factory name "main".
		if (null == connFactName)
		{
			// Determine queue connection factory name base on connection and installation
			JMSConnectionConfig conn = getConfig().getConnectionConfig(connName);
			if (null != conn)
				connFactName = conn.getConnectionFactoryName();

			if (null == connFactName)
			{
				connFactName = getConfig().getQueueConnectionFactoryName();

				if (null == connFactName)
					connFactName = connName;
			}

			xParameters.setConnectionFactoryName(connFactName);
		}

		// The factory lookup reads the name just stored in the parameters, so here it always finds
		// one set.
		QueueConnectionFactory factory = getQueueConnectionFactory(xParameters);
		if (null == factory)
			throw new JMSException("Failed to create queue connection factory " + connFactName);

		// Factories are cached, but each call creates a new connection.
		return factory.createQueueConnection();
	}

	public QueueConnectionFactory getQueueConnectionFactory(JMSRequestParameters xParameters)
	{
		String connFactName = xParameters.getConnectionFactoryName();
		// When called directly, a missing name falls back only to the installation's queue factory
		// name. That value may be null, in which case the cache is keyed by null.
		if (null == connFactName)
		{
			connFactName = getConfig().getQueueConnectionFactoryName();
			xParameters.setConnectionFactoryName(connFactName);
		}

		QueueConnectionFactory result = (QueueConnectionFactory) queueConnectionFactories_.get(connFactName);
		if (null == result)
		{
			// A failed creation is logged and not cached, so the next request tries again.
			result = createQueueConnectionFactory(xParameters);
			if (null != result)
			{
				queueConnectionFactories_.put(connFactName, result);
				GlobalSystem.getLogFacility().info().write(new Object[] {"Created queue connection factory '", connFactName, "'"});
			} else
				GlobalSystem.getLogFacility().error().write(new Object[] {"Failed to create queue connection factory '", connFactName, "'"});
		}

		return result;
	}

	protected abstract QueueConnectionFactory createQueueConnectionFactory(JMSRequestParameters xParameters);

	public TopicConnection getTopicConnection(JMSRequestParameters xParameters) throws JMSException
	{
		// This follows the queue path step for step, but uses the topic factory name and the topic
		// factory cache.
		String connName = xParameters.getConnectionName();
		if (null == connName)
		{
			// Default connection name is the installation name
			connName = getName();
			xParameters.setConnectionName(connName);
		}

		String connFactName = xParameters.getConnectionFactoryName();
		if (null == connFactName)
		{
			// Determine topic connection factory name base on connection and installation
			JMSConnectionConfig conn = getConfig().getConnectionConfig(connName);
			if (null != conn)
				connFactName = conn.getConnectionFactoryName();

			if (null == connFactName)
			{
				connFactName = getConfig().getTopicConnectionFactoryName();

				if (null == connFactName)
					connFactName = connName;
			}

			xParameters.setConnectionFactoryName(connFactName);
		}

		TopicConnectionFactory factory = getTopicConnectionFactory(xParameters);
		if (null == factory)
			throw new JMSException("Failed to create topic connection factory " + connFactName);

		return factory.createTopicConnection();
	}

	protected TopicConnectionFactory getTopicConnectionFactory(JMSRequestParameters xParameters)
	{
		String connFactName = xParameters.getConnectionFactoryName();
		if (null == connFactName)
		{
			connFactName = getConfig().getTopicConnectionFactoryName();
			xParameters.setConnectionFactoryName(connFactName);
		}

		// Topic factories have a cache separate from queue factories, so one name can hold a
		// factory of each kind.
		TopicConnectionFactory result = (TopicConnectionFactory) topicConnectionFactories_.get(connFactName);

		if (null == result)
		{
			result = createTopicConnectionFactory(xParameters);
			if (null != result)
			{
				topicConnectionFactories_.put(connFactName, result);
				GlobalSystem.getLogFacility().info().write("Created topic connection factory " + connFactName);
			} else
				GlobalSystem.getLogFacility().error().write("Failed to create topic connection factory " + connFactName);

		}

		return result;
	}

	protected abstract TopicConnectionFactory createTopicConnectionFactory(JMSRequestParameters xParameters);

	protected abstract JMSProviderInstallationConfig getConfig();

	public String getName()
	{
		return getConfig().getName();
	}

	/**
	 * Both maps are keyed by factory name and are created, or reset, by initialize.
	 */
	protected Map queueConnectionFactories_;
	protected Map topicConnectionFactories_;
}
