/*
 * A delegating link that also stores typed client properties in its own HashMap, using the
 * DefaultImpl helpers for the cast on read and for null-means-remove.
 */
package com.zalrizo.net.broker.link;

import java.util.HashMap;
import java.util.Map;

public class ClientPropertyAwareCommunicationLink extends DelegatingCommunicationLink implements IClientPropertyAware
{
    
    /**
     * Plain HashMap with no synchronization.
     */
    private final Map<Key<?>, Object> clientProperties = new HashMap<Key<?>, Object>();

    public ClientPropertyAwareCommunicationLink(ICommunicationLink toDecorate)
    {
        super(toDecorate);
    }

    public <T> T getClientProperty(Key<T> key)
    {
        return DefaultImpl.getClientProperty(this.clientProperties, key);
    }

    public <T> T putClientProperty(Key<T> key, T o)
    {
        return DefaultImpl.putClientProperty(this.clientProperties, key, o);
    }
}
