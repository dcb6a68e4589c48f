package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.ComponentOperatorData;

/*
 * Component has registered itself to the manager
 */
public class ComponentRegisteredEvent extends ComponentOperatorEvent {
	
	private static final String operatorDataProperty = "operatorData";

	/**
	 *  Empty C'tor.
	 */
	public ComponentRegisteredEvent() {
		// Offset 0 here, while the data constructor uses 1, so the two constructors give different
		// event types.
		super(0);
	}

	/**
	 * 
	 * @param data - data holder about the newly registered component.
	 */
	public ComponentRegisteredEvent(ComponentOperatorData data) {
		super(data, 1);
		// The operator data is stored as XML text so it travels in the property map;
		// getOperatorData parses it back.
		super.setProperty(ComponentRegisteredEvent.operatorDataProperty, data.toXMLData().toString());
	}

	public ComponentOperatorData getOperatorData() {
		return ComponentOperatorData.valueOf(super.getProperties().getPropertyStringValue(ComponentRegisteredEvent.operatorDataProperty));
	}
	/*
	 * return form of the object.
	 */
	public String toString() {
		return "Component " + this.getHandle() + " has registered with the application administrator.";
	}
	
}
