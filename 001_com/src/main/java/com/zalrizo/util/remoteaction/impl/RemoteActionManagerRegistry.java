/*
 * Keeps one map from manager name to IRemoteActionManager, reached through a lazily created
 * singleton. getInstance is synchronized so that only one instance is created. The map is a plain
 * HashMap, and the methods that use it take no lock.
 */
package com.zalrizo.util.remoteaction.impl;

import com.zalrizo.util.CannotConnectException;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for registering and storing references to action managers. This class is used mostly to easily initialize and access objects from XML
 * configuration.
 */
public class RemoteActionManagerRegistry
{
    private static RemoteActionManagerRegistry instance;
    
    private Map<String, IRemoteActionManager> managers = new HashMap<String, IRemoteActionManager>();

    private RemoteActionManagerRegistry()
    {

    }
    
    public static synchronized RemoteActionManagerRegistry getInstance()
    {
        if (instance == null)
            instance = new RemoteActionManagerRegistry();
        return instance;
    }
    
    public String[] getManagerNames()
    {
        // Returns a new array of the current names; changing that array does not affect the
        // registry.
        return this.managers.keySet().toArray(new String[this.managers.size()]);
    }
    
    public IRemoteActionManager getManager(String managerName) throws CannotConnectException
    {
        // Returns null for an unknown name instead of throwing.
        return this.managers.get(managerName);
    }
    
    public void registerManager(String managerName, IRemoteActionManager manager)
    {
        // Duplicate names are rejected, so an existing manager is never replaced.
        if (this.managers.containsKey(managerName))
            throw new IllegalArgumentException("Action manager with name = \"" + managerName + "\" is already registered.");
        this.managers.put(managerName, manager);
    }
}
