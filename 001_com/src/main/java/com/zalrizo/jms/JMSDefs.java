/*
 * Holds the string constants shared by the JMS classes: XML element and attribute names read by
 * the config classes, provider kind identifiers, connection type values and destination type
 * names. It extends GlobalDefs, so both sets of constants are reachable through this one type.
 */
package com.zalrizo.jms;

import com.zalrizo.jms.eventsrvc.ESProviderConfig;
import com.zalrizo.util.GlobalDefs;

public class JMSDefs extends GlobalDefs
{
	/**
	 * These are element names in the configuration XML. The provider and connection names are also
	 * used as root tags when a config is serialized, and the installation defaults and
	 * installation names are looked up as child parts of a provider element.
	 */
	public static final String CFG_JMS_SYSTEM = "JMSSystem";
	public static final String CFG_JMS_PROVIDER_LIST = "ProviderList";
	public static final String CFG_JMS_PROVIDER = "Provider";
	public static final String CFG_JMS_INSTALLATION_DEFAULTS = "InstallationDefaults";
	public static final String CFG_JMS_INSTALLATION_LIST = "InstallationList";
	public static final String CFG_JMS_INSTALLATION = "Installation";
	public static final String CFG_JMS_CONNECTION_LIST = "ConnectionList";
	public static final String CFG_JMS_CONNECTION = "Connection";
	public static final String CFG_JMS_REMOTE_OBJECT_REFERENCE = "RemoteObjectReference";
	public static final String CFG_JMS_QUEUE_CONNECTION = "QueueConnection";
	public static final String CFG_JMS_TOPIC_CONNECTION = "TopicConnection";

	public static final String CFG_JMS_DESTINATION = "destination";
	public static final String CFG_JMS_REQUEST_ID = "requestId";

	/**
	 * These are attribute names. JMSConnectionConfig reads and writes the connection name and type
	 * next to the plain "name" and "type" attributes, but the factory name only under its prefixed
	 * form.
	 */
	public static final String CFG_DFLT_JMS_PROVIDER_KIND = "defaultProviderKind";
	public static final String CFG_JMS_PROVIDER_KIND = "providerKind";
	public static final String CFG_JMS_INSTALLATION_NAME = "installationName";
	public static final String CFG_JMS_CONNECTION_FACTORY_NAME = "connectionFactoryName";
	public static final String CFG_JMS_CONNECTION_NAME = "connectionName";

	public static final String CFG_JMS_CONNECTION_TYPE = "connectionType";
	public static final String CFG_JMS_USERNAME = "username";
	public static final String CFG_JMS_PASSWORD = "password";

	public static final String CFG_IMPLEMENTATION_CLASS_NAME = "implClassName";

	/**
	 * The delimiter attribute is what JMSProviderConfig.toXMLData writes from the subclass's
	 * getDestinationNameDelimiter.
	 */
	public static final String CFG_DESTINATION_NAME_DELIMITER = "destinationNameDelimiter";
	public static final String CFG_JMS_QUEUE_CONNECTION_FACTORY_NAME = "queueConnectionFactoryName";
	public static final String CFG_JMS_TOPIC_CONNECTION_FACTORY_NAME = "topicConnectionFactoryName";
	public static final String CFG_SESSION_MULTI_BIN_MANAGER_IMPL_CLASS = "sessionMultiBinManagerImplClass";
	public static final String CFG_SESSION_BIN_ASSIGNER_IMPL_CLASS = "sessionBinAssignerImplClass";
	public static final String CFG_SESSION_BIN_FACTORY_IMPL_CLASS = "sessionBinFactoryImplClass";

	/**
	 * The default kind is the same string as the event service kind two lines below, and the
	 * default implementation class name is taken from ESProviderConfig.
	 */
	public static final String DFLT_JMS_PROVIDER_KIND = "InfoReach.EventService";
	public static final String DFLT_JMS_PROVIDER_IMPL = ESProviderConfig.PROVIDER_IMPLEMENTATION_CLASS_NAME;
	/**
	 * Provider kind strings act as identity, because JMSProvider and JMSProviderConfig compare
	 * equality by kind alone.
	 */
	public static final String PROVIDER_KIND_INFOREACH_EVENT_SERVICE = "InfoReach.EventService";
	public static final String PROVIDER_KIND_INFOREACH_NOTIFICATION_SERVICE = "InfoReach.MessageService";
	public static final String PROVIDER_KIND_IPLANET_JMQ = "iPlanet.JMQ";
	public static final String PROVIDER_KIND_IBM_MQSERIES = "IBM.MQSeries";
	public static final String PROVIDER_KIND_SONIC_SONICMQ = "Sonic.SonicMQ";
	public static final String PROVIDER_KIND_SPIRIT_SPIRITWAVE = "Spirite.SpiriteWave";

	/**
	 * These are the values of the connection type attribute; when none is given, the topic type is
	 * the default.
	 */
	public static final String	JMS_QUEUE_CONNECTION_TYPE = "Queue";
	public static final String JMS_TOPIC_CONNECTION_TYPE = "Topic";

	public static final String DFLT_JMS_CONNECTION_TYPE = JMS_TOPIC_CONNECTION_TYPE;

	//----------------------------------------------------------------------
	//	JMS destinations names definitions
	//----------------------------------------------------------------------

	public static final String DESTTYPE_COMPONENT_IS_READY = "ComponentIsReady";
	public static final String DESTTYPE_SYSTEM_IS_READY = "SystemIsReady";
}
