package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.ComponentOperatorData;

/*
 * Component has successfuly connected to the application administrator
 */
public class ComponentSuccessfullPingEvent extends ComponentOperatorEvent {

	/**
	 *  Empty C'tor.
	 */
	public ComponentSuccessfullPingEvent() {
		super();
	}

	/**
	 * 
	 * @param data - data holder about the newly connected component.
	 */
	public ComponentSuccessfullPingEvent(ComponentOperatorData data) {
		// Offset 0 gives the same event type as the ready event.
		super(data, 0);
	}

}
