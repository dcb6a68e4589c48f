package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.exception.JMSUnsupportedProviderException;

/**
 * The ELTEngineJMSUtil class holds methods and fields that are useful in
 * dealing with JMS operations of the Engine.
 * 
 */
public final class ELTEngineJMSUtil
	{

	/**
	 * Pre-initialized engine topics types. These are not names. Initialize the static
	 * initializer JMSDestinationNameBuilder table with actual names which begin
	 * with these topic type Strings.
	 */
	static public final String TOPICTYPE_CONNECTION_INFO              = "connInfo";
	static public final String TOPICTYPE_CONNECTION_ADVANCED_INFO     = "connAdvInfo";
	static public final String TOPICTYPE_NEW_APP_MESSAGE              = "newAppMsg";
	static public final String TOPICTYPE_NEW_ADMIN_MESSAGE            = "newAdminMsg";
	static public final String TOPICTYPE_RESENT_MESSAGE               = "resentMsg";
	static public final String TOPICTYPE_ENGINE_PROXY_CONTROLLER      = "engineProxyController";
	static public final String TOPICTYPE_CONNECTION_CONTROL_QUEUE     = "connectionControlQueue";
	static public final String TOPICTYPE_MESSAGE_CHANNEL              = "msgChannel";
	static public final String TOPICTYPE_MESSAGE_CHANNEL_CALLBACK     = "msgChannelCallback";
	
	/**
	 * Topic types for the interface ELTEngineProxy
	 * These indexes should only be used
	 * in the context of the pubManager that was reserved by and passed to an
	 * implementation of ELTConnection via the ELTEngine interface for the 
	 * specific ELTConnection. The index value should correspond to the actual
	 * index as setup by the pubManager in the topicKeys String array and
	 * pubs Publications array.
	 */
	public static final int PUB_TOPICIDX_CONNECTION_INFO              = 0;
	public static final int PUB_TOPICIDX_NEW_ADMIN_MESSAGE            = 1;
	public static final int PUB_TOPICIDX_NEW_APP_MESSAGE              = 2;
	public static final int PUB_TOPICIDX_CONNECTION_ADVANCED_INFO     = 3;
	public static final int PUB_TOPICIDX_RESENT_MESSAGE               = 4;
	public static final int PUB_TOPICIDX_ENGINE_PROXY_CONTROLLER      = 5;
	public static final int PUB_TOPICIDX_CONNECTION_CONTROL_QUEUE     = 6;
	public static final int PUB_TOPIC_COUNT                           = 7;
	
	/**
	 * Initialize the static initializer table of JMSDestinationNameBuilders.
	 * 
	 * @throws JMSUnsupportedProviderException
	 */
	static public final void initialize() throws JMSUnsupportedProviderException
		{

		/*********************************************
		 * PUB_TOPICIDX_NEW_APP_MESSAGE
		 */
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				TOPICTYPE_NEW_APP_MESSAGE,
				new EngineTopicBuilder(TOPICTYPE_NEW_APP_MESSAGE));

		/*********************************************
		 * PUB_TOPICIDX_NEW_ADMIN_MESSAGE
		 */
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				TOPICTYPE_NEW_ADMIN_MESSAGE,
				new EngineTopicBuilder(TOPICTYPE_NEW_ADMIN_MESSAGE));
		
		/*********************************************
		 * PUB_TOPICIDX_CONNECTION_INFO
		 */
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				TOPICTYPE_CONNECTION_INFO,
				new EngineTopicBuilder(TOPICTYPE_CONNECTION_INFO));
			
		/*********************************************
		 * PUB_TOPICIDX_CONNECTION_ADVANCED_INFO
		 */
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				TOPICTYPE_CONNECTION_ADVANCED_INFO,
				new EngineTopicBuilder(TOPICTYPE_CONNECTION_ADVANCED_INFO));
			
		/*********************************************
		 * PUB_TOPICIDX_RESENT_MESSAGE
		 */		
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				TOPICTYPE_RESENT_MESSAGE, new EngineTopicBuilder(TOPICTYPE_RESENT_MESSAGE));

		/*********************************************
		 * PUB_TOPICIDX_ENGINE_PROXY_CONTROLLER
		 */		
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				  TOPICTYPE_ENGINE_PROXY_CONTROLLER, 
				  new EngineTopicBuilder(TOPICTYPE_ENGINE_PROXY_CONTROLLER));

		/*********************************************
		 * PUB_TOPICIDX_CONNECTION_CONTROL_QUEUE
		 */		
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				  TOPICTYPE_CONNECTION_CONTROL_QUEUE, 
				  new EngineTopicBuilder(TOPICTYPE_CONNECTION_CONTROL_QUEUE));
		
		/*********************************************
		 * MESSAGE_CHANNEL
		 */
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				TOPICTYPE_MESSAGE_CHANNEL,
				new EngineTopicBuilder(TOPICTYPE_MESSAGE_CHANNEL));

		/*********************************************
		 * MESSAGE_CHANNEL_CALLBACK
		 */
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(
				TOPICTYPE_MESSAGE_CHANNEL_CALLBACK,
				new EngineTopicBuilder(TOPICTYPE_MESSAGE_CHANNEL_CALLBACK));
		}
		
	/**
	 * Creates an array of destination names for each of <names> and puts
	 * them in the result array.
	 * 
	 * @param destinationType
	 * @param names
	 * 
	 * @return array of destination names, empty if there are no names
	 */
	static public final String[] makeDestNamesForConnections(String destinationType, ELTConnectionName[] names)
		{
		// Starts as an empty array so callers never receive null, even when names is null or has
		// no elements.
		String[]	destNames =	new String[0];
		
		if (null != names && 0 < names.length)
			{
			destNames = new String[names.length];
			// Each slot is built from its own name only, so the reverse loop still gives
			// destNames[i] for names[i].
			for (int x = names.length-1; 0 <= x; x--)
				{
				// Fails with a runtime error if destinationType has no registered builder, so
				// initialize() must have run first.
				destNames[x] = JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(destinationType).buildDestinationName(new Object[]{names[x]});
				}
			}
		return destNames;
		}

	/**
	 * Returns the topic destination name for the topicType and the customizer args. The topicTypes
	 * must have an entry in the static initializer table of JMSDestinationNameBuilders.
	 * 
	 * @param topicType
	 * @param args
	 * 
	 * @return the topic destination name
	 */
	static public final String getDestinationName(int topicType, Object[] args)
		{
		// Only the seven PUB_TOPICIDX values are accepted here; the message channel types are
		// reached through their own methods instead.
		return JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(
				topicTypeName(topicType)).buildDestinationName(args);
		}

	/**
	 * Returns the destination name for the message channel with the given channelName.
	 * 
	 * @param channelName
	 * 
	 * @return the topic destination name
	 */
	static public final String getMsgChannelDestName(String channelName)
		{
		// Only works once initialize() has registered the message channel builder.
		return JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(
				TOPICTYPE_MESSAGE_CHANNEL).buildDestinationName(new Object[]{channelName});
		}
		
	/**
	 * Returns the destination name for the channel callback for the given
	 * channel.
	 * @param channelName
	 * 
	 * @return destination name
	 */
	static public final String getMsgChannelCallbackDestName(String channelName)
		{
		// Only works once initialize() has registered the callback builder.
		return JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(
				TOPICTYPE_MESSAGE_CHANNEL_CALLBACK).buildDestinationName(new Object[]{channelName});
		}

	/**
	 * Names for the DestinationNameBuilders
	 */
	static private final String topicTypeName(int topicType)
		{
		// Each PUB_TOPICIDX constant must have a case here, or getDestinationName rejects it.
		switch(topicType)
			{
			case PUB_TOPICIDX_CONNECTION_INFO: return TOPICTYPE_CONNECTION_INFO;
			case PUB_TOPICIDX_NEW_ADMIN_MESSAGE: return TOPICTYPE_NEW_ADMIN_MESSAGE;
			case PUB_TOPICIDX_NEW_APP_MESSAGE: return TOPICTYPE_NEW_APP_MESSAGE;
			case PUB_TOPICIDX_CONNECTION_ADVANCED_INFO: return TOPICTYPE_CONNECTION_ADVANCED_INFO;
			case PUB_TOPICIDX_RESENT_MESSAGE: return TOPICTYPE_RESENT_MESSAGE;
			case PUB_TOPICIDX_ENGINE_PROXY_CONTROLLER: return TOPICTYPE_ENGINE_PROXY_CONTROLLER;
			case PUB_TOPICIDX_CONNECTION_CONTROL_QUEUE: return TOPICTYPE_CONNECTION_CONTROL_QUEUE;
				}
		// Reached for any index outside 0..6, including PUB_TOPIC_COUNT.
		throw new IllegalArgumentException(topicType+" is an invalid topic type");
		}
	
	/**
	 * Destination name builder for engine topics of a single topic type.
	 */
	static private class EngineTopicBuilder extends JMSDestinationNameBuilder
		{
		/**
		 * Inserted as the third name part, after the system context and "engine", in every name
		 * this builder makes.
		 */
		private String topicType;
		
		/**
		 * Create a new instance of this class bound to the specified topic
		 * type.
		 */
		public EngineTopicBuilder(String topicType) throws JMSUnsupportedProviderException
			{
			// The base builder formats the parts with the system's topic name factory, so the
			// resulting names follow that provider's syntax.
			super(ELTSystem.getTopicDestinationNameFactory());
			this.topicType = topicType;
			}
			
		/**
		 * See JMSDestinationNameBuilder.buildDestinationName(Object[]).
		 * 
		 * Prefixes the customizers with the system context, "engine" and the topic type.
		 */
		public String buildDestinationName(Object[] customizers)
			{
			Object[] total;
		
			// A null or empty customizer array still gives the three-part prefix name, with no
			// connection or channel part.
			if (null != customizers && 0 < customizers.length)
				{
				// Example: customizers {"conn1"} become {context, "engine", topicType, "conn1"},
				// four parts in that order.
				total = new Object[customizers.length+3];
				total[0] = ELTSystem.getSystemContext().toString();
				total[1] = "engine";
				total[2] = topicType;
				System.arraycopy(customizers, 0, total, 3, customizers.length);
				}
				
			else
				{
				total = new Object[]{ELTSystem.getSystemContext().toString(), "engine", topicType};
				}
			
			return super.buildDestinationName(total);
			}
		}

}
