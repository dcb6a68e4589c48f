/*
 * Defines a communication output that also records how each servant is registered: not at all,
 * locally, or locally and published.
 */
package com.zalrizo.net.broker.facade;

import com.zalrizo.net.broker.INameAwareServant;
import com.zalrizo.net.broker.link.ICommunicationOutput;

public interface ICommBrokerFacade extends ICommunicationOutput {

	public static enum RegistrationType {
		NONE, LOCAL, PUBLIC;

		/**
		 * Maps null to NONE, so passing null to setRegistrationType means unregister.
		 */
		static RegistrationType norm(RegistrationType registrationType) {
			return registrationType != null ? registrationType : NONE;
		}
	}

	/**
	 * Returns the previous state after normalisation, so NONE rather than null for a servant that
	 * was not registered.
	 */
	RegistrationType setRegistrationType(INameAwareServant servant, RegistrationType registrationType);

	RegistrationType getRegistrationType(INameAwareServant servant);
}
