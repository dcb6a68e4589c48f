package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.ComponentOperatorData;

/*
 * 
 * Component is unregistered from the manager.
 */
public class ComponentUnregisteredEvent extends ComponentOperatorEvent {

	/**
	 *  Empty C'tor.
	 */
	public ComponentUnregisteredEvent() {
		super();
	}

	/**
	 * 
	 * @param data - data holder about the unregistered component.
	 */
	public ComponentUnregisteredEvent(ComponentOperatorData data) {
		// Offset 1 gives the same event type as ComponentRegisteredEvent built from data.
		super(data, 1);
	}
	
	public String toString() {
		return this.getType() + " component " + this.getHandle() + " has unregistered from the application administrator.";
	}

}
