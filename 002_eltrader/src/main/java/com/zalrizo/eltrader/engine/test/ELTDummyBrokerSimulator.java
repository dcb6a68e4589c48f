/*
 * Simulator that does nothing: it ignores initialization and events and returns null processors,
 * so no commands get registered.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.util.xml.XMLData;

public class ELTDummyBrokerSimulator implements IELTBrokerSimulator {

	@Override
	public void initialize(String connectionName, XMLData extParams) {
	}

	@Override
	public void onEvent(Object event) {
	}

	@Override
	public ICustomOrderProcessor[] getCustomOrderProcessors() {
		return null;
	}

}
