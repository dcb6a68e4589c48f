package com.zalrizo.util;

import com.zalrizo.util.resourceloader.IResourceInfo;

/**
 * Object that a serializer of the {@link SerializerRegistry} stores and restores; the resource
 * info tells where it is stored.
 */
public interface IStorable
{
    /**
     * Tells serializers where this object is stored and restored from.
     */
    public IResourceInfo getResourceInfo();
}
