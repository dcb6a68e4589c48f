/*
 * Keeps permission providers in a plain HashMap keyed by any object, and calls each provider's
 * uninitialize when it is removed.
 */
package com.zalrizo.security.provider;

import java.util.HashMap;

public class PermissionProviderManager implements IPermissionProviderManager
{
    protected HashMap permissionProviders_ = new HashMap();

    public void registerPermissionProvider(Object key, IPermissionProvider provider)
    {
        // Registering under a key already in use replaces the old provider without calling its
        // uninitialize.
        permissionProviders_.put(key, provider);
    }

    public void unregisterPermissionProvider(Object key)
    {
        IPermissionProvider provider = getPermissionProvider(key);
        if(provider != null)
        {
            provider.uninitialize();
            permissionProviders_.remove(key);
        }
    }

    public void unregisterAllProviders()
    {
        // Copying the values to an array first lets every provider be uninitialized before the map
        // is cleared in one step.
        IPermissionProvider[] providers =
                        (IPermissionProvider[])permissionProviders_.values().toArray(new IPermissionProvider[0]);
        for(int i = 0; i < providers.length; ++i)
        {
            providers[i].uninitialize();
        }
        permissionProviders_.clear();
    }

    public IPermissionProvider getPermissionProvider(Object key)
    {
        return (IPermissionProvider)permissionProviders_.get(key);
    }
}
