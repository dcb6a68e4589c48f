/*
 * Receives a name whenever it is registered or unregistered; DirectCommBrokerFacade fires these
 * calls for remote binding changes.
 */
package com.zalrizo.net.broker.facade;

public interface IServantRegistrationListener {

	void onServantRegistered(String name);

	void onServantUnregistered(String name);
}
