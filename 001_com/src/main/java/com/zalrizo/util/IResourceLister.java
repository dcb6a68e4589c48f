package com.zalrizo.util;

/**
 * Lists the resources found under a name.
 */
public interface IResourceLister
{
    /**
     * Throws ResourceLoaderException when the resources under name cannot be listed.
     */
    public String[] listResourceNames(String name) throws ResourceLoaderException;
}
