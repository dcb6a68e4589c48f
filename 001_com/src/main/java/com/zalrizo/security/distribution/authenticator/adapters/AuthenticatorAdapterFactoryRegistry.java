/*
 * Keeps a process-wide map from adapter type name to IAuthenticatorAdapterFactory. The map is
 * created on the first getInstance call, with an RMI factory preregistered under "RMI". register
 * replaces any factory already stored under the same id. get throws NoClassDefFoundError for an
 * unknown type instead of returning null.
 */
package com.zalrizo.security.distribution.authenticator.adapters;

import com.zalrizo.security.distribution.authenticator.adapters.rmi.RMIAuthenticatorAdapterFactory;

import java.util.HashMap;

public class AuthenticatorAdapterFactoryRegistry {
	private static AuthenticatorAdapterFactoryRegistry instance_=null;

	private HashMap factories_;

	private AuthenticatorAdapterFactoryRegistry(){
		factories_ = new HashMap();
		register(new RMIAuthenticatorAdapterFactory(), "RMI");
	}

	public static AuthenticatorAdapterFactoryRegistry getInstance(){
		if ( instance_ == null )
			instance_ = new AuthenticatorAdapterFactoryRegistry();
		return instance_;
	}

	public void register(IAuthenticatorAdapterFactory factory, String factoryId){
		factories_.put(factoryId,factory);
	}

	public void unregister(String factoryId) {
		factories_.remove(factoryId);
	}

	public IAuthenticatorAdapterFactory get(String adapterType){
		IAuthenticatorAdapterFactory factory = (IAuthenticatorAdapterFactory)factories_.get(adapterType);
		if ( factory == null ) {
			// This is an Error rather than an exception, so catch (Exception) blocks in callers do
			// not stop it.
			throw new NoClassDefFoundError("No implementation of IAuthenticatorAdapterFactory registered for "+adapterType);
		}
		return factory;
	}
}
