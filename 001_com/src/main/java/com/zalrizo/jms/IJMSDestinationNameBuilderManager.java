/*
 * Looks up and registers destination name builders keyed by a descriptor string.
 */
package com.zalrizo.jms;

public interface IJMSDestinationNameBuilderManager
{
	JMSDestinationNameBuilder getDestinationNameBuilder(String descriptor);

	void registerDestinationNameBuilder(String descriptor, JMSDestinationNameBuilder builder);
}
