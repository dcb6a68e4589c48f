/*
 * Remote interface that carries permission requests between processes over RMI. The inward adapter
 * implements it and the outward adapter calls it, and each method declares RemoteException as RMI
 * requires.
 */
package com.zalrizo.security.distribution.provider.adapters.rmi;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.UserTicket;

import java.rmi.Remote;
import java.rmi.RemoteException;

//------------------------------------------------------------------------------

public interface IRMIPermissionProvider extends Remote {
	BasePermission getPermission(UserTicket ticket, String area) throws RemoteException;
	public void uninitialize() throws RemoteException;
}

//------------------------------------------------------------------------------
