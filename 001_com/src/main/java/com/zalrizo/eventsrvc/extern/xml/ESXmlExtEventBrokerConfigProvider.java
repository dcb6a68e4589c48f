package com.zalrizo.eventsrvc.extern.xml;

import com.zalrizo.eventsrvc.extern.ESExtConfigurationException;
import com.zalrizo.eventsrvc.extern.IESExtEventBrokerConfigProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * Configuration provider for external event broker through external event broker 
 * adapter interface. XML formatted configuration holds name of the topic handler
 * factory that will be responsible for doing all job outside of internal event services.
 * 
 */
public class ESXmlExtEventBrokerConfigProvider implements IESExtEventBrokerConfigProvider {

	public static final String EXTERNAL_EVENT_BROKER_CONFIGURATION_ELEMENT = "ExternalEventBrokerConfiguration";
	public static final String TOPIC_HANDLER_FACTORY_NAME_ATTR = "topicHandlerFactoryName";
	
	/** 
	 * Constructs provider for a given XML configuration document
	 * @param document XMLData that holds document with external broker configuration
	 * @throws ESExtConfigurationException if configuration data are not valid.
	 */
	public ESXmlExtEventBrokerConfigProvider(XMLData document) throws ESExtConfigurationException {
		loadConfig(document);
	}

	/** {@inheritDoc} */
	public String getTopicHandlerFactoryName() {
		return topicHandlerFactoryName_;
	}
	
	/**
	 * Both the configuration element and its topic handler factory attribute are required. If
	 * either is absent, construction fails, so a built provider never returns null from
	 * getTopicHandlerFactoryName.
	 */
	protected void loadConfig(XMLData document) throws ESExtConfigurationException {
		XMLData config = document.getDocumentPart(EXTERNAL_EVENT_BROKER_CONFIGURATION_ELEMENT);
		if (config == null) {
			throw new ESExtConfigurationException("Configuration for external event broker is missed!");
		}
		// The default of null is what lets an absent attribute be told apart from a present one in
		// the check below.
		topicHandlerFactoryName_ = config.getAttributeStringValue(TOPIC_HANDLER_FACTORY_NAME_ATTR, null);
		if (topicHandlerFactoryName_ == null) {
			throw new ESExtConfigurationException("Topic handler factory name should be provided!");
		}
	}

	protected String topicHandlerFactoryName_;
}
