package com.zalrizo.appadmin;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppAdminAdapterManager
{
    private AppAdminAdapterManager()
    {
    }

    public static AppAdminAdapterManager getInstance()
    {
        // Lazy creation with no synchronization; two threads calling this at once can each build
        // an instance, so the first call should happen on one thread.
        if (instance == null) instance = new AppAdminAdapterManager();
        return instance;
    }

    /**
     * A config entry whose adapter kind has no registered factory stops the creation with the
     * registry's NoClassDefFoundError. Only kinds that produced an adapter are remembered, in config
     * order and with duplicates kept, so destroyInwardAdapters calls each factory once per adapter
     * it created.
     */
    public void createInwardAdapters(IInwardAdapterListConfigProvider inwardAdapterListConfigProvider, IAppAdmin appAdmin)
                                                                                                        throws CannotConnectException
    {
        AppAdminAdapterFactoryRegistry registry = AppAdminAdapterFactoryRegistry.getInstance();
        IAppAdminAdapterFactory factory;
        List adapterKinds = new LinkedList();
        try
        {
        for(Iterator it = inwardAdapterListConfigProvider.iterator(); it.hasNext();)
        {
            IInwardAdapterConfigProvider configProvider = (IInwardAdapterConfigProvider)it.next();
            String adapterKind = configProvider.getAdapterKind();
            factory = registry.get(adapterKind);
            if (factory != null)
            {
                factory.createInwardAdapter(configProvider, appAdmin);
                adapterKinds.add(adapterKind);
            }
        }
        }
        finally
        {
        // An admin with no matched kinds gets no map entry, and a second call for the same admin
        // replaces the earlier list rather than adding to it.
        if (!adapterKinds.isEmpty()) adapterKindsByAdmin.put(appAdmin, adapterKinds);
        }
    }

    public void destroyInwardAdapters(IAppAdmin appAdmin)
    {
        // Keyed by the admin object itself, so destroy must be passed the same instance (per
        // equals/hashCode) that was given to createInwardAdapters; an unknown admin does nothing.
        List adapterKinds = (List)adapterKindsByAdmin.get(appAdmin);
        AppAdminAdapterFactoryRegistry registry = AppAdminAdapterFactoryRegistry.getInstance();
        if (adapterKinds != null)
        {
            IAppAdminAdapterFactory factory;
            for(Iterator it = adapterKinds.iterator(); it.hasNext(); )
            {
                String adapterKind = (String)it.next();
                factory = registry.get(adapterKind);
                // A factory unregistered since creation makes the registry throw
                // NoClassDefFoundError, leaving this admin's entry in place.
                if (factory != null) factory.destroyInwardAdapter(appAdmin);
            }
            adapterKindsByAdmin.remove(appAdmin);
        }
    }

    /**
     * Throws the registry's NoClassDefFoundError when no factory is registered for the configured
     * adapter kind.
     */
    public IAppAdmin createOutwardAdapter(IOutwardAdapterConfigProvider outwardAdapterConfigProvider)
                                                                                    throws CannotConnectException
    {
        String adapterKind = outwardAdapterConfigProvider.getAdapterKind();
        AppAdminAdapterFactoryRegistry registry = AppAdminAdapterFactoryRegistry.getInstance();
        IAppAdmin result = null;
        IAppAdminAdapterFactory factory = registry.get(adapterKind);
        if (factory != null) result = factory.createOutwardAdapter(outwardAdapterConfigProvider);
        return result;
    }



    private static AppAdminAdapterManager instance = null;

    private Map adapterKindsByAdmin = new HashMap();
}
