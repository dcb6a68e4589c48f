package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.ComponentOperatorData;

/*
 * 
 * Component is unavailable anymore
 */
public class ComponentFailPingEvent extends ComponentOperatorEvent {

	/**
	 *  Empty constructor for external page that is used to read the object from.
	 */
	public ComponentFailPingEvent() {
		super();
	}
	
	/**
	 * 
	 * @param data - data holder about the down component.
	 */
	public ComponentFailPingEvent(ComponentOperatorData data) {
		// Uses offset 0, so this event gets the same base event type as the ready and unavailable
		// events.
		super(data, 0);
	}
}
