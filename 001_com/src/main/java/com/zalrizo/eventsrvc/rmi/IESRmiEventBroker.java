package com.zalrizo.eventsrvc.rmi;

import java.rmi.Remote;

/**
 * Interface to the RMI event broker, used to access a remote Event Broker.
 */
public interface IESRmiEventBroker extends Remote {

    /**
     * Advertisements are exchanged as ESRmiEvent arrays; the caller turns the reply back into
     * local events.
     */
    public com.zalrizo.eventsrvc.rmi.ESRmiEvent[] updateAdvertisements(
        com.zalrizo.eventsrvc.rmi.ESRmiEvent[] arg1
        ) throws java.rmi.RemoteException;

    public void dispatchEvent(
        com.zalrizo.eventsrvc.rmi.ESRmiEvent arg1
        ) throws java.rmi.RemoteException;

    /**
     * Lets a batch of events be sent in one remote call instead of one call per event.
     */
    public void dispatchEventList(
        com.zalrizo.eventsrvc.rmi.ESRmiEvent[] arg1
        ) throws java.rmi.RemoteException;
}
