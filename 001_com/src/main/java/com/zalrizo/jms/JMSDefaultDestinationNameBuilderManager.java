/*
 * Keeps destination name builders in a map keyed by descriptor; both methods are synchronized on
 * the manager, so map access is serialized.
 */
package com.zalrizo.jms;

import java.util.HashMap;
import java.util.Map;

public class JMSDefaultDestinationNameBuilderManager implements IJMSDestinationNameBuilderManager
{
	public final synchronized JMSDestinationNameBuilder getDestinationNameBuilder(String xKey)
	{
		return (JMSDestinationNameBuilder) destinationNameBuilders.get(xKey);
	}

	public final synchronized void registerDestinationNameBuilder(String xKey, JMSDestinationNameBuilder xBuilder)
	{
		// Registering an existing key again replaces the earlier builder.
		destinationNameBuilders.put(xKey, xBuilder);
	}

	private Map destinationNameBuilders = new HashMap();
}
