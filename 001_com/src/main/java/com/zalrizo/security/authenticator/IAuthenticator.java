package com.zalrizo.security.authenticator;

import com.zalrizo.util.UserTicket;
import com.zalrizo.util.Version;

import java.util.Map;
import java.util.Set;

/**
 * Provides methods to check user credentials and login/logout operations.
 */
public interface IAuthenticator
{
	/**
	 * Logs in the user for particular process on the host. Also ensures correctness of login and application. 
	 * 
	 * @param aUserId - user who initiated operation
	 * @param password - if not null, the password will also be checked.
	 * @param applicationName - in which to initiate security operation
	 * @param componentName - name of calling component.
	 * @param componentExtraInfo - additional information about calling component.
	 * @param hostId - hostname/IP address of source machine of logging in user.
	 * @param componentVersion - version of calling component.
	 * @param pid - process identifier of calling process.
	 * @return User ticket.
	 * @throws SecurityLoginException the login failed with the given input parameters. 
	 */
	UserTicket login(String aUserId, String password, String applicationName,
			String componentName, String componentExtraInfo, String hostId,
			Version componentVersion, long pid) throws SecurityLoginException;

	/**
	 * Logs out the user from the system. Also ensures correctness of login. 
	 * 
	 * @param anUserTicket
	 * @throws SecurityLogoutException
	 */
	void logout(UserTicket anUserTicket) throws SecurityLogoutException;

	/**
	 * Verify a user's password.
	 * 
	 * @param userName - Login ID of the user.
	 * @param password - password of the user.
	 * @return null if valid password. Else return error message.
	 */
	String checkUser(String userName, String password);
	
	/**
	 * Get all users currently logged in with the process type and the process handle. Set of handle keyed by user name.
	 * Returns <code>Map(user name:String, Set(ProcessHandle:String))</code>.
	 * 
	 * @param processType type of the application
	 * @return a Map of users which logged in with this process type.
	 */
	Map<String, Set<String>> getUsersAndHandlesForProcessType(String processType);
	
	/**
	 * Get the user name that have been logged in with the process handle.
	 * 
	 * @param processHandle used to get the user.
	 * @return user name.
	 */
	String getLogonUserForProcessHandle(String processHandle);

	/**
	 * Uninitialize the authenticator before it gets destroyed.
	 */
	void uninitialize();
}
