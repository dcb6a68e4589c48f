package com.zalrizo.util;

import com.zalrizo.util.resourceloader.IResourceInfo;

/**
 * Stores and restores the storables of one class.
 */
public interface ISerializer
{
    public void store(IStorable storable) throws SerializingException;

    /**
     * Rebuilds the storable from the place resourceInfo names; any failure surfaces as
     * SerializingException.
     */
    public IStorable restore(IResourceInfo resourceInfo) throws SerializingException;

    /**
     * The class of the storables this serializer handles; the registry finds it by this class.
     */
    public Class getStorableEntityClass();
}
