/*
 * Installs the event-service provider. initialize sets up the process-wide event broker manager,
 * but only when none exists yet and the config supplies manager XML. The factory methods first
 * look up a named connection config and, if none is found, build one from the request parameters.
 * They then wrap the result in a queue or topic connection factory.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.JMSProviderInstallation;
import com.zalrizo.jms.JMSProviderInstallationConfig;
import com.zalrizo.jms.JMSRequestParameters;
import com.zalrizo.jms.eventsrvc.queue.ESQueueConnectionFactory;
import com.zalrizo.jms.eventsrvc.topic.ESTopicConnectionFactory;
import com.zalrizo.jms.exception.JMSProviderInitializationException;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

public final class ESProviderInstallation extends JMSProviderInstallation {
    private ESProviderInstallationConfig config;

    public ESProviderInstallation(ESProviderInstallationConfig config) {
	this.config = config;
    }

    public final JMSProviderInstallationConfig getConfig() {
	return this.config;
    }

    public void initialize() throws JMSProviderInitializationException {
	// The base initialization runs first; the manager step then depends only on this
	// installation's config.
	super.initialize();

	// If a manager already exists, this config's manager XML is ignored.
	if ((null == EventService.getEventBrokerManager()) && (null != config.getEventBrokerManagerConfig())) {
	    EventService.initializeEventBrokerManager(config.getEventBrokerManagerConfig());
	}
    }

    protected final QueueConnectionFactory createQueueConnectionFactory(JMSRequestParameters connFactParms) {
	ESConnectionConfig connConfig = (ESConnectionConfig) this.config.getConnectionConfig(connFactParms.getConnectionFactoryName());

	// The fallback config comes from ESProviderInstallationConfig.createConnectionConfig, which
	// always yields an ESConnectionConfig.
	if (null == connConfig)
	    connConfig = (ESConnectionConfig) this.config.createConnectionConfig(connFactParms.toXMLData());

	return new ESQueueConnectionFactory(connConfig);
    }

    protected final TopicConnectionFactory createTopicConnectionFactory(JMSRequestParameters connFactParms) {
	ESConnectionConfig connConfig = (ESConnectionConfig) this.config.getConnectionConfig(connFactParms.getConnectionFactoryName());

	if (null == connConfig)
	    connConfig = (ESConnectionConfig) this.config.createConnectionConfig(connFactParms.toXMLData());

	return new ESTopicConnectionFactory(connConfig);
    }
}
