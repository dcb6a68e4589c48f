package com.zalrizo.rmi;

import java.rmi.Remote;

/**
 *	Primary remote interface of the RMI support
 */
public interface IRMIInvocationHandler extends Remote
{
	/**
	 *	Main method to be contacted
	 */
	public Object invoke(RMIRemoteInvocation call)
		throws Throwable;
	
	/**
	 *	Performs a handshake with the remote side
	 */
	public RMIHandshake handshake()
		throws java.rmi.RemoteException;
}
