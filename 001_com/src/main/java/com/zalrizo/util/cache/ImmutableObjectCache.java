/*
 * Interns objects in a ConcurrentHashMap that maps each value to itself, so the first instance
 * stored for a value wins.
 */
package com.zalrizo.util.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * assumes that objects are immutable
 */
public class ImmutableObjectCache<T> implements ICache<T> {
    public static final int DEFAULT_CAPACITY = 64;

    private final ConcurrentHashMap<T, T> map;

    public ImmutableObjectCache() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * capacity only sizes the map initially; the map keeps growing past it.
     */
    public ImmutableObjectCache(int capacity) {
        map = new ConcurrentHashMap<T, T>(capacity);
    }

    @Override
    public T get(T t) {
        if (t == null) {
            return null;
        }
        // putIfAbsent is atomic, so concurrent callers with equal objects all receive the same
        // stored instance.
        final T r = map.putIfAbsent(t, t);
        return (r == null ? t : r);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public T remove(T t) {
        return map.remove(t);
    }
}
