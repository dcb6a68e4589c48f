package com.zalrizo.net.service.interceptor;

/**
 * Common interface to obtain an underlying service object
 */
public interface IServiceProvider
{
    /**
     * Get the underlying service object
     * @return the object
     */
    Object getService();
}
