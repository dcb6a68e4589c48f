/*
 * Supplies the name under which ESExtEventBroker looks up its topic handler factory.
 */
package com.zalrizo.eventsrvc.extern;

public interface IESExtEventBrokerConfigProvider {

	String getTopicHandlerFactoryName();

}
