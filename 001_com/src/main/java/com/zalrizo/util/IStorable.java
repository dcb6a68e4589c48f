package com.zalrizo.util;

/**
 * Marks an object that a serializer of the {@link SerializerRegistry} can store and restore.
 */
public interface IStorable
{
}
