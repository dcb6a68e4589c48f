/*
 * Component operator event that reports whether a component's initialization has finished, keeping
 * the flag as a string property so that it travels with the other event properties.
 */
package com.zalrizo.appadmin.esevent;

public class ComponentOperatorInitializeEvent extends ComponentOperatorEvent {

	private static final String initializationCompleteProperty = "componentOperatorInitializationComplete";
	
	public ComponentOperatorInitializeEvent() {
		super();
	}

	public ComponentOperatorInitializeEvent(String componentType, String componentName, int numericId, long startTime, boolean initialized) {
		super(componentType, componentName, numericId, startTime, 0);
		
		// Stored as the text true or false, which isComplete reads back as a boolean.
		this.setProperty(ComponentOperatorInitializeEvent.initializationCompleteProperty, String.valueOf(initialized));
	}
	
	public ComponentOperatorInitializeEvent(ComponentOperatorEvent event, boolean initialized) {
		// Copies the type, name, numeric id and start time from the given event before adding the
		// flag.
		super(event);
		
		this.setProperty(ComponentOperatorInitializeEvent.initializationCompleteProperty, String.valueOf(initialized));
	}
	
	/**
	 * @return whether or not the initialization is complete.
	 */
	public final boolean isComplete() {
		return this.getProperties().getPropertyBooleanValue(ComponentOperatorInitializeEvent.initializationCompleteProperty);
	}

	public String toString() {
		return "Component " + this.getHandle() + " is unavailable"; 
	}
}
