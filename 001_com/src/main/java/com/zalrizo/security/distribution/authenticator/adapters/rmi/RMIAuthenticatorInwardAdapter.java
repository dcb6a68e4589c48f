/*
 * Serves the IRMIAuthenticator remote interface by forwarding each call unchanged to a local
 * IAuthenticator given at construction. The RMI base class gets a config provider built from the
 * inward configuration, and the factory connects the adapter afterwards. With no authenticator,
 * login fails with the no-access exception, logout and uninitialize do nothing, and the three
 * query methods return null, so a remote caller sees null rather than an error.
 */
package com.zalrizo.security.distribution.authenticator.adapters.rmi;

import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.SecurityLoginException;
import com.zalrizo.security.authenticator.SecurityLogoutException;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.Version;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

public class RMIAuthenticatorInwardAdapter extends RMIInwardAdapterBase implements IRMIAuthenticator, IMiddlewareAdapter {
	
	/**
	 * @param configProvider
	 * @param authenticator
	 * @throws RemoteException
	 */
	public RMIAuthenticatorInwardAdapter(IInwardAdapterConfigProvider configProvider, IAuthenticator authenticator) throws RemoteException {
		// Wraps the generic inward configuration in the RMI-specific provider the base class
		// takes; the RemoteException this constructor declares is what the factory turns into
		// CannotConnectException.
		super(new RMIInwardAdapterConfigProvider(configProvider));
		this.authenticator = authenticator;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.rmi.IRMIAuthenticator#login(String, String, String, String, String, String, Version, long)
	 */
        @Override
	public UserTicket login(String username, String password,
			String host, String processType, String processName,
			String processHandle, Version version, long initStartTime)
			throws SecurityLoginException, RemoteException {
		
		// Only login reports a missing authenticator as an error, using the same exception the
		// outward adapter throws when it cannot reach this service.
		if (authenticator == null) {
			throw SecurityLoginException.createNoAccessToAuthenticatorService();
		} else {
			// A SecurityLoginException from the local authenticator passes through to the remote
			// caller unchanged.
			return authenticator.login(username, password, host, processType, processName, processHandle, version, initStartTime);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.rmi.IRMIAuthenticator#logout(UserTicket)
	 */
        @Override
        public void logout(UserTicket ticket) throws SecurityLogoutException,
			RemoteException {
		if (authenticator != null) {
			authenticator.logout(ticket);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.rmi.IRMIAuthenticator#checkUser(String, String)
	 */
        @Override
        public String checkUser(String username, String password)
			throws RemoteException {
		// Null here can mean either that no authenticator is set or that the authenticator itself
		// returned null; the two queries below behave the same way.
		return authenticator != null ? authenticator.checkUser(username, password) : null;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.rmi.IRMIAuthenticator#getUsersAndHandlesForProcessType(String)
	 */
        @Override
        public Map<String, Set<String>> getUsersAndHandlesForProcessType(String processType) throws RemoteException {
		return authenticator != null ? authenticator.getUsersAndHandlesForProcessType(processType) : null;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.rmi.IRMIAuthenticator#getLogonUserForProcessHandle(String)
	 */
        @Override
	public String getLogonUserForProcessHandle(String processHandle) throws RemoteException {
		return authenticator != null ? authenticator.getLogonUserForProcessHandle(processHandle) : null;
		
	}
        
    /* (non-Javadoc)
     * @see com.zalrizo.security.distribution.authenticator.adapters.rmi.IRMIAuthenticator#uninitialize()
     */
    @Override
	public void uninitialize() throws RemoteException {
		if (authenticator != null) {
			authenticator.uninitialize();
		}
	}

	/**
	 * May be null; every method checks it before use.
	 */
	private IAuthenticator authenticator;

}
