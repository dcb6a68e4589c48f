package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.ComponentOperatorData;

/*
 * 
 * Component is unavailable anymore
 */
public class ComponentIsUnavailableEvent extends ComponentOperatorEvent {

	/**
	 *  Empty constructor for external page that is used to read the object from.
	 */
	public ComponentIsUnavailableEvent() {
		super();
	}
	
	public ComponentIsUnavailableEvent(String componentType, String componentName, int numericId, long startTime) {
		super(componentType, componentName, numericId, startTime, 0);
	}
		
	/**
	 *  Clone C'tor.
	 */
	public ComponentIsUnavailableEvent(ComponentOperatorEvent data) {
		// Copies type, name, numeric id and start time only; the other properties of the source
		// are not copied.
		super(data);
	}
	
	/**
	 * 
	 * @param data - data holder about the down component.
	 */
	public ComponentIsUnavailableEvent(ComponentOperatorData data) {
		super(data, 0);
	}

	public String toString() {
		return "Component " + this.getHandle() + " is unavailable"; 
	}
}
