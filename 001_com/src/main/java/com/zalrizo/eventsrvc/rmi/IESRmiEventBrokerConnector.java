package com.zalrizo.eventsrvc.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface to the RMI event broker connector, used to connect an adjacent event broker remotely.
 */
public interface IESRmiEventBrokerConnector extends Remote {

    /**
     * The broker reference is passed and returned as a string so it can cross the RMI boundary.
     */
    public String connectAdjacentEventBroker(String brokerAsString) throws RemoteException;

}
