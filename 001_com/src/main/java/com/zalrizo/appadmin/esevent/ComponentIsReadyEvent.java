package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.util.xml.XMLData;

/*
 * 
 * Component is ready to start doing something...
 */
public class ComponentIsReadyEvent extends ComponentOperatorEvent{

	/**
	 * Property key under which setData stores the XML text and getData reads it back.
	 */
	protected static final String CFG_MESSAGE = "ComponentIsReadyEventMessage";

	/**
	 *  Empty constructor for external page that is used to read the object from.
	 */
	public ComponentIsReadyEvent() {
		// Offset 0 is added to the base type, giving the same event type as the data constructor.
		super(0);
	}

	/**
	 * 
	 * @param data - data holder about the ready component.
	 */
	public ComponentIsReadyEvent(ComponentOperatorData data) {
		super(data, 0);
	}
	
	public ComponentIsReadyEvent(String componentType, String componentName, int numericId, long startTime) {
		super(componentType, componentName, numericId, startTime, 0);
	}

	/**
	 * 
	 * @return return an XMLData object that was set by the component with the setData method.
	 */
	public XMLData getData() {
		// A missing or empty property gives null rather than an empty XMLData.
		String pm=this.getProperties().getPropertyStringValue(ComponentIsReadyEvent.CFG_MESSAGE,null);
		if(null!=pm && 0!=pm.length()){
			return XMLData.valueOf(pm);
		}else{
			return null;
		}
	}

	/**
	 * 
	 * @param data component can set this data. 
	 */
	public void setData(XMLData data){
		// A null argument leaves any previously stored data unchanged; it does not clear it.
		if(null!=data){
			String pout=data.stringValue();
			this.getProperties().setPropertyValue(ComponentIsReadyEvent.CFG_MESSAGE, pout);
		}
	}
	
	/**
	 * Standard toString implementation that return the name and type of the component as well as status.
	 * This method should be overrided by specific componentoperator implementation.
	 * 
	 */
	public String toString() {
		return "Component " + this.getHandle() + " is ready"; 
	}
	
}
