/*
 * A property bag keyed by type. Each Key carries a Class that casts values on read. DefaultImpl
 * offers static map helpers that other implementers reuse, and an instance backed by its own map.
 */
package com.zalrizo.net.broker.link;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public interface IClientPropertyAware
{
    public static class Key<T>
    {
        /**
         * Key does not override equals or hashCode, so lookups match by instance: two Keys made
         * for the same class are separate properties.
         */
        private final Class<T> keyType;
        
        public Key(Class<T> keyType)
        {
            this.keyType = Objects.requireNonNull(keyType);
        }
        
        public static <T> Key<T> newInstance(Class<T> keyType)
        {
            return new Key<T>(keyType);
        }
        
        public Class<T> type()
        {
            return this.keyType;
        }

        public T cast(Object o)
        {
            return keyType.cast(o);
        }   
    }
    
    public static class DefaultImpl implements IClientPropertyAware
    {
        private final Map<Key<?>, Object> properties;
        
        public DefaultImpl()
        {
            this(new HashMap<Key<?>, Object>());
        }
        
        public DefaultImpl(Map<Key<?>, Object> properties)
        {
            // The given map is kept and used directly, so the caller sees every change.
            this.properties = properties;
        }
        
        public static <T> T getClientProperty(Map<Key<?>, Object> properties, Key<T> key)
        {
            Object value = properties.get(key);
            // A missing key returns null; a stored value of another type makes cast throw
            // ClassCastException.
            return key.cast(value);
        }
        
        public static <T> T putClientProperty(Map<Key<?>, Object> properties, Key<T> key, T value)
        {
            Object old;
            // A null value removes the key, so the map never holds nulls; either branch returns
            // the previous value, cast to T.
            if(value != null)
            {
                old = properties.put(key, value);
            }
            else
            {
                old = properties.remove(key);
            }
            return key.cast(old);
        }
        
        public <T> T getClientProperty(Key<T> key)
        {
            return getClientProperty(properties, key);
        }

        public <T> T putClientProperty(Key<T> key, T value)
        {
            return putClientProperty(properties, key, value);
        }
    }

    public abstract <T> T putClientProperty(Key<T> key, T value);
    public abstract <T> T getClientProperty(Key<T> key);
}
