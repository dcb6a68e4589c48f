package com.zalrizo.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *	Interface for performing "ping" to another remote server
 */
public interface IRMIPingable extends Remote
{
	/**
	 *	Empty remote method. It's used to know if remote hosts are still online
	 */
	public void ping() throws RemoteException;
}
