package com.zalrizo.security.authenticator;

import com.zalrizo.security.authenticator.directory.DirectoryAuthenticator;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;

/**
 * Creates {@link IAuthenticator} objects based on configured implementations of the interface.
 */
public class AuthenticatorFactory
{
    /**
     * The instance is created lazily with no synchronization.
     */
    private static AuthenticatorFactory instance = null;
    
    private HashMap authenticatorClasses = null;
    
    private AuthenticatorFactory()
    {
        authenticatorClasses = new HashMap();
        // The "directory" storage type is always available once the factory exists; register can
        // replace it or add other types.
        register("directory", DirectoryAuthenticator.class);
    }
    
    public static AuthenticatorFactory getInstance()
    {
        if (instance == null)
        	instance = new AuthenticatorFactory();        
        return instance;
    }
    
    /**
     * Register implementation class for a storage type.
     * @param storageType Storage type defined in storage configurator.
     * @param clazz Class that implements IAuthenticator for the storage type.
     */
    public void register(String storageType, Class clazz)
    {
        // Registering an existing storage type replaces its earlier class.
        authenticatorClasses.put(storageType, clazz);
    }
    
    /**
     * Unregister implementation class for a storage type.
     * @param storageType Storage type defined in storage configurator.
     */
    public void unregister(String storageType)
    {
        authenticatorClasses.remove(storageType);
    }
    
    /**
     * After this call no storage type is registered, not even "directory", until register is
     * called again.
     */
    public void uninitialize()
    {
        authenticatorClasses.clear();
    }

    /**
     * Creates an IAuthenticator instance for the given storage type.
     * @param storageType Storage type defined in storage configurator.
     * @return An IAuthenticator based on storageType.
     */
    public IAuthenticator createAuthenticator(String storageType)
    {
        Class clazz = (Class) authenticatorClasses.get(storageType);
        if (clazz == null)
        {
            // An unknown storage type is reported as an Error, not as a checked exception.
            throw new NoClassDefFoundError("No registered IAuthenticator for " + storageType);
        }
        
	    IAuthenticator auth = null;
	    try
        {
            // The class needs an accessible no-argument constructor.
            Object obj = clazz.newInstance();
            if (!(obj instanceof IAuthenticator))
            {
                throw new IllegalArgumentException("Authenticator for " + storageType + " must implement IAuthenticator.");
            }
            auth = (IAuthenticator) obj;
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IllegalArgumentException("Can't create instance of IAuthenticator for " + storageType + ": " + e);
        }
        return auth;
    }
}
