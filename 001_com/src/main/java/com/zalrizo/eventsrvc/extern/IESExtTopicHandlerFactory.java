/*
 * Builds topic handlers; the registry stores each factory under getFactoryName and looks it up by
 * that name.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESTopic;

public interface IESExtTopicHandlerFactory
{
	String getFactoryName();
	IESExtTopicHandler createTopicHandler(ESTopic topic) throws ESExtException;
}
