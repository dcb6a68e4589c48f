package com.zalrizo.security.provider;

/**
 * Registry of permission providers keyed by an arbitrary object. Unregistering a provider calls
 * its uninitialize before removing it.
 */
public interface IPermissionProviderManager
{
    /**
     * Adds permission provider
     *
     * @param key      Permission key
     * @param provider Permission provider object
     */
    public void registerPermissionProvider(Object key, IPermissionProvider provider);

    /**
     * Removes permission provider
     *
     * @param key Permission key
     */
    public void unregisterPermissionProvider(Object key);

    /**
     * Removes all permission providers
     */
    public void unregisterAllProviders();

    /**
     * Searches for permission provider
     *
     * @param key permission key
     * @return Permission provider object
     */
    public IPermissionProvider getPermissionProvider(Object key);
}
