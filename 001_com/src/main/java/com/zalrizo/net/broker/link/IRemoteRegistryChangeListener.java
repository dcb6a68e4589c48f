package com.zalrizo.net.broker.link;

public interface IRemoteRegistryChangeListener 
{

    /**
     * This method is called when entry in remote registry is changed (added, updated, removed).
     * @param ontext can be null
     * @param remoteRegistryKey a not null Key in remote registry
     * @param oldValue can be null
     * @param newValue can be null
     */
    void remoteBindingChanged(ICommunicationOutput ontext, String remoteRegistryKey, String oldValue, String newValue);
}
