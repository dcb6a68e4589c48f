/*
 * Holds the process-wide JMS naming setup for application administration events in static fields.
 * initialize builds a namespace builder for the activity topic under the appAdmin namespace,
 * caches the administrator destination derived from it, and registers a process info builder with
 * the JMS system under the key processInfo. The getters and both build methods read that state, so
 * an initialize overload must run first.
 */
package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.NameSpaceTopicBuilder;
import com.zalrizo.appadmin.ProcessInfoTopicBuilder;
import com.zalrizo.jms.JMSDestinationNameFactory;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.exception.JMSUnsupportedProviderException;
import com.zalrizo.util.GlobalSystem;

public final class AppAdminJMSUtil {

	private static final String activityTopic = "activity";
	private static final String processInfoTopic = "processInfo";
	private static final String componentIsReadyType = "componentIsReady";
	private static final int readyEventCode = 0;
	private static final int unavailableEventCode = 1;
	private static final int initializeEventCode = 2;
	private static final int registeredEventCode = 3;
	
	/**
	 * Both fields stay null until an initialize overload runs.
	 */
	private static JMSDestinationNameFactory destinationNameFactory;
	private static String appAdminDestination;
	
	public static final void initialize() throws JMSUnsupportedProviderException {
		// Falls back to the process-wide topic name factory held by GlobalSystem.
		initialize(GlobalSystem.getTopicDestinationNameFactory());
	}
	
	public static final void initialize(JMSDestinationNameFactory destinationNameFactory) throws JMSUnsupportedProviderException {
		AppAdminJMSUtil.destinationNameFactory = destinationNameFactory;
		
		NameSpaceTopicBuilder nameSpaceBuilder = 
			new NameSpaceTopicBuilder(activityTopic, AppAdminJMSUtil.destinationNameFactory, "appAdmin");
		
		ProcessInfoTopicBuilder processInfoBuilder = 
			new ProcessInfoTopicBuilder(processInfoTopic, nameSpaceBuilder);
		
		// Built with no fields, giving the namespace-level destination that the FAST serializer
		// lists as its topic.
		appAdminDestination = nameSpaceBuilder.buildDestinationName(new Object[0]);
		
		// The two build methods below look up this registration by the same processInfo key.
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(processInfoTopic, processInfoBuilder);
	}
	
	public static final JMSDestinationNameFactory getDestinationNameFactory() {
		return AppAdminJMSUtil.destinationNameFactory;
	}
	
	public static final String getAppAdminDestination() {
		return AppAdminJMSUtil.appAdminDestination;
	}
	
	/**
	 * Delegates to the builder registered by initialize.
	 */
	public static final String buildProcessInfoDestination(Object[] destinationFields) {
		return JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(processInfoTopic).buildDestinationName(destinationFields);
	}
	
	public static final Object[] buildProcessInfoDestinationArray(Object[] destinationFields) {
		// Same lookup as above, but returns the name as an array of parts instead of one string.
		return JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(processInfoTopic).buildDestinationNameArray(destinationFields);
	}
}
