/*
 * Remote contract through which a caller asks a component to recover, naming the requester.
 */
package com.zalrizo.recovery.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRMIRecoverableComponent extends Remote {
    public void recover(String requester) throws RemoteException;
}
