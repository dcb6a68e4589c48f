package com.zalrizo.security.distribution.authenticator.adapters.rmi;

import com.zalrizo.security.authenticator.SecurityLoginException;
import com.zalrizo.security.authenticator.SecurityLogoutException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.Version;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * Remote face of an authenticator: the inward adapter exports it, the outward adapter looks it up
 * and calls it. Every method declares RemoteException, so callers must handle transport failure
 * apart from login and logout failures.
 */
public interface IRMIAuthenticator extends Remote{

	/**
         * @param username
         * @param password
         * @param host
         * @param processType
         * @param processName
         * @param processHandle
         * @param version
         * @param initStartTime
         * @return a UserTicket.
         * @throws RemoteException
         * @throws SecurityLoginException
         */
	public UserTicket login(String username, String password,
            String host, String processType, String processName,
            String processHandle, Version version, long initStartTime) 
            throws SecurityLoginException, RemoteException;
	
	/**
	 * @param ticket
	 * @throws SecurityLogoutException
	 * @throws RemoteException
	 */
	public void logout(UserTicket ticket) throws SecurityLogoutException, RemoteException;

	/**
	 * @param username
	 * @param password
	 * @return String
	 * @throws RemoteException
	 **/
	public String checkUser(String username, String password)  throws RemoteException;
	
	/**
	 * @param processType
	 * @return Map<String, Set<String>>
	 * @throws RemoteException
	 */
	public Map<String, Set<String>> getUsersAndHandlesForProcessType(String processType) throws RemoteException;
	
	/**
	 * @param processHandle
	 * @return String
	 * @throws RemoteException
	 */
	public String getLogonUserForProcessHandle(String processHandle) throws RemoteException;
    
	/**
	 * @throws RemoteException
	 */
	public void uninitialize() throws RemoteException;
}
