/*
 * Wraps a local IAuthenticator and, on construction, registers inward adapters for it through
 * AuthenticatorAdapterManager, using name.toString() as the adapter name. Every IAuthenticator
 * call is forwarded to the wrapped authenticator. When that authenticator is null, login throws
 * the no-access SecurityLoginException, the queries return null, and logout and uninitialize do
 * nothing. A connection failure while creating adapters is logged rather than thrown, so the proxy
 * is still built and usable locally.
 */
package com.zalrizo.security.distribution.authenticator.adapters;

import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.SecurityLoginException;
import com.zalrizo.security.authenticator.SecurityLogoutException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.Version;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;

import java.util.Map;
import java.util.Set;

public class LocalAuthenticatorProxy implements IAuthenticator {
    private IAuthenticator delegate_;

    /**
     * name must be non-null whenever the config provider is non-null, since toString is called on
     * it.
     */
    public LocalAuthenticatorProxy(IInwardAdapterListConfigProvider inwardConfigProvider_, Object name, IAuthenticator authenticator){
        delegate_ = authenticator;
        createInwardAdapter(inwardConfigProvider_,name,authenticator);
	}
    
    protected void createInwardAdapter(IInwardAdapterListConfigProvider inwardConfigProvider_, Object name, IAuthenticator authenticator) {
    	try {
    		// A null list provider means no inward adapters are created and nothing is recorded in
    		// the manager.
    		if(inwardConfigProvider_!=null) {
    			AuthenticatorAdapterManager.getInstance().createInwardAdapters(name.toString(),inwardConfigProvider_,authenticator);
    		}
    	} catch(CannotConnectException ex) {
			// Only CannotConnectException is caught here; the NoClassDefFoundError raised for an
			// unknown adapter kind passes out of the constructor.
			GlobalSystem.getLogFacility().error().write(new Object[]{"Cannot connect to Authenticator service, exception: ",ex});
    	}
    }
    
	/* (non-Javadoc)
	 * @see com.zalrizo.security.authenticator.IAuthenticator#login(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.zalrizo.util.Version, long)
	 */
	@Override
	public UserTicket login(String user, String password, String processName, String processType, String processHandle,
			String host, Version version, long legacyProcessSerialNumber) throws SecurityLoginException {
		// A null delegate is reported as an access failure rather than surfacing as a
		// NullPointerException.
		if (delegate_ == null) {
			throw SecurityLoginException.createNoAccessToAuthenticatorService();	        	
		}
		return delegate_.login(user,password,processName,processType,processHandle,host,version,legacyProcessSerialNumber);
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
		// Only the delegate is shut down; the inward adapters registered in the constructor stay
		// recorded in the manager.
		if (delegate_ != null) {
			delegate_.uninitialize();
		}
	}
}
