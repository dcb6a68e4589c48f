/*
 * Declares the remote contract through which component operators register with, report to and are
 * looked up from an application administrator over Java RMI. Operators pass themselves as
 * IRMIComponentOperator stubs, with their data as a string, and get a string back. Handle strings
 * then key the ready, unavailable, unregister and lookup calls.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.appadmin.ComponentReadyState;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRMIAppAdmin extends Remote {
    /**
     * Both this and registration take the operator's own remote object, which the server side
     * wraps so appAdmin can call back into that operator.
     */
    String recoverComponentOperator(IRMIComponentOperator componentOperator, String componentOperatorData) throws RemoteException, CannotConnectException;
    String registerComponentOperator(IRMIComponentOperator componentOperator, String componentOperatorData) throws RemoteException, CannotConnectException;
    void notifyComponentOperatorIsReady(String handle, String componentOperatorData) throws RemoteException, CannotConnectException;
    void notifyComponentOperatorIsUnavailable(String handle) throws RemoteException, CannotConnectException;
    void unregisterComponentOperator(String handle) throws RemoteException, CannotConnectException;

    /**
     * Returns a remote operator the caller can invoke directly; the server side hands out one
     * cached exported adapter per operator object.
     */
    IRMIComponentOperator getComponentOperator(String handle) throws RemoteException, CannotConnectException, OperatorNotFoundException;
    String[] getComponentOperatorList() throws RemoteException, CannotConnectException;
    ComponentOperatorData[] getComponentOperatorDataList() throws RemoteException, CannotConnectException;
    String getComponentOperatorData(String handle) throws RemoteException, CannotConnectException, OperatorNotFoundException;
    String getComponentOperatorHandle(int handle) throws RemoteException, CannotConnectException, OperatorNotFoundException;

    ComponentReadyState[] getComponentReadyStateList() throws CannotConnectException, RemoteException;

    long getServerTime() throws RemoteException;

    int forcePingComponents() throws RemoteException;
}
