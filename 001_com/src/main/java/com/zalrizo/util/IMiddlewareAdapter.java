package com.zalrizo.util;

/**
 * Adapter that makes a component reachable through a middleware.
 */
public interface IMiddlewareAdapter
{
    /**
     * Connection failure is a checked exception; disconnect declares none.
     */
    public void connect() throws CannotConnectException;

    public void disconnect();

    /**
     * The reference other processes use to reach the adapted component.
     */
    public String getStringReference();

    /**
     * The kind of middleware the adapter works over, as named in its configuration.
     */
    public String getAdapterKind();
}
