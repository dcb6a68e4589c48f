/*
 * Presents a remote authenticator as a local IAuthenticator. The constructor asks
 * AuthenticatorAdapterManager for an outward adapter built from the config and name, and every
 * call is forwarded to that adapter. If the provider is null or the connection fails, the delegate
 * stays null: login then throws the no-access SecurityLoginException, the queries return null and
 * logout does nothing. Login outcomes are logged with the user name, as errors on failure and as
 * info on success.
 */
package com.zalrizo.security.distribution.authenticator.adapters;

import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.SecurityLoginException;
import com.zalrizo.security.authenticator.SecurityLogoutException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.Version;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.Map;
import java.util.Set;

public class RemoteAuthenticatorProxy implements IAuthenticator {
    private IAuthenticator delegate_;

    public RemoteAuthenticatorProxy(IOutwardAdapterConfigProvider configProvider, Object name){
        // A failed or skipped creation leaves delegate_ null for the proxy's whole lifetime, since
        // nothing retries it.
        delegate_ = createOutwardAdapter(configProvider,name);
	}
    
    protected IAuthenticator createOutwardAdapter(IOutwardAdapterConfigProvider configProvider_, Object name) {
		IAuthenticator authenticator = null;
		try {
			// name.toString() runs only inside this branch, so name may be null when the provider
			// is null.
			if(configProvider_!=null) {
				authenticator = AuthenticatorAdapterManager.getInstance().createOutwardAdapter(name.toString(),configProvider_);
			}
		} catch(CannotConnectException ex) {
			// Only CannotConnectException is logged here; an unknown adapter kind raises
			// NoClassDefFoundError out of the constructor.
			GlobalSystem.getLogFacility().error().write(new Object[]{"Cannot connect to Authenticator service, exception: ",ex});
		}
		return authenticator;
	}
		
	/* (non-Javadoc)
	 * @see com.zalrizo.security.authenticator.IAuthenticator#login(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.zalrizo.util.Version, long)
	 */
	@Override
	public UserTicket login(String user, String password, String processName, String processType, String processHandle,
			String host, Version version, long legacyProcessSerialNumber) throws SecurityLoginException {
		if (delegate_ == null) {
			throw SecurityLoginException.createNoAccessToAuthenticatorService();	        	
		}
		UserTicket ticket;
		try {
			ticket = delegate_.login(user,password,processName,processType,processHandle,host,version,legacyProcessSerialNumber);
		} 
		catch (SecurityLoginException e) {
			// The failure is logged and then rethrown unchanged, so callers still receive the
			// original SecurityLoginException.
			GlobalSystem.getLogFacility().error().write(e.getMessage()+ " User: "+user);
			throw e;
		}		
		// Reached only when the delegate returned without throwing; a null ticket is still logged
		// as a success.
		GlobalSystem.getLogFacility().info().write("Login success. User: "+user);
		return ticket;			
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.authenticator.IAuthenticator#logout(com.zalrizo.util.UserTicket)
	 */
	@Override
	public void logout(UserTicket userTicket) throws SecurityLogoutException {
		if (delegate_ != null) {
			delegate_.logout(userTicket);
		}

	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.authenticator.IAuthenticator#checkUser(java.lang.String, java.lang.String)
	 */
	@Override
	public String checkUser(String userName, String password) {
		String status = null;
		if (delegate_ != null) {
			status = delegate_.checkUser(userName,password);
		}
		return status; 
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.authenticator.IAuthenticator#getUsersAndHandlesForProcessType(java.lang.String)
	 */
	@Override
	public Map<String, Set<String>> getUsersAndHandlesForProcessType(String processType) {
		Map map = null;
		if (delegate_ != null) {
			map = delegate_.getUsersAndHandlesForProcessType(processType);
		}
		return map;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.authenticator.IAuthenticator#getLogonUserForProcessHandle(java.lang.String)
	 */
	@Override
	public String getLogonUserForProcessHandle(String processHandle) {
		String user = null;
		if (delegate_ != null) {
			user = delegate_.getLogonUserForProcessHandle(processHandle);
		}
		return user;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.authenticator.IAuthenticator#uninitialize()
	 */
	@Override
	public void uninitialize() {
	}
}
