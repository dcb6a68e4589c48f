/*
 * Maps keys to values by object identity and holds the keys only weakly, so an entry goes away
 * once its key is garbage-collected. Each key is wrapped in an IdentityWeakReference whose
 * equality is reference identity of the referents and whose hash is the identity hash captured at
 * creation. Stored keys are registered with staleQueue, and the lookup, update and size operations
 * first drain that queue to drop entries whose keys were collected. Bulk, containment and view
 * operations are not supported and throw.
 */
package com.zalrizo.util.map;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Similar to WeakHashMap, except that a weak entry is used for key, and two keys k1 and k2 are considered
 * equal if and only if (k1==null ? k2 == null : k1 == k2)
 */
public class WeakIdentityHashMap<K, V> implements Map<K, V> {
    /**
     * Keyed by weak references, so the map itself does not keep its keys reachable.
     */
    private Map<WeakReference<K>, V> backingMap;
    /**
     * Receives the registered references of keys after they are collected; only references made by
     * put are registered here.
     */
    private ReferenceQueue<K> staleQueue;

    /**
     *  Constructs a new, empty map.
     */
    public WeakIdentityHashMap() {
        backingMap = new HashMap<WeakReference<K>, V>();
        staleQueue = new ReferenceQueue<K>();
    }

    public V get(Object key) {
        expungeStaleEntries();

        // A lookup wrapper that is not queued; it matches a stored reference while that
        // reference's key is still alive. A null key has no referent and never matches, so
        // get(null) returns null.
        WeakReference<K> identityRef = createIdentityRef((K)key);
        return backingMap.get(identityRef);
    }

    public V put(K key,V value) {
        expungeStaleEntries();
        if (key == null) {
            throw new IllegalArgumentException("Null key");
        }

        // When the key is already present, HashMap keeps the stored reference and replaces only
        // the value; the new queued reference is dropped, and if it is enqueued later, expunging
        // it finds nothing to remove.
        WeakReference<K> identityRef = createIdentityRefQueued(key, staleQueue);
        return backingMap.put(identityRef, value);
    }

    public V remove(Object key) {
        expungeStaleEntries();

        WeakReference<K> identityRef = createIdentityRef((K)key);
        return backingMap.remove(identityRef);
    }

    public int size() {
        expungeStaleEntries();
        return backingMap.size();
    }

    public boolean isEmpty() {
        expungeStaleEntries();
        return backingMap.isEmpty();
    }

    public boolean containsKey(Object key) {
        throw new UnsupportedOperationException();
    }

    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    public void putAll(Map<? extends K,? extends V> t) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public Set<K> keySet() {
        throw new UnsupportedOperationException();
    }

    public Collection<V> values() {
        throw new UnsupportedOperationException();
    }

    public Set<java.util.Map.Entry<K,V>> entrySet() {
        throw new UnsupportedOperationException();
    }

    private void expungeStaleEntries() {
        Reference<? extends K> staleRef;
        while ( (staleRef = staleQueue.poll()) != null ) {
            // A cleared reference no longer equals any other reference, but it still equals itself
            // and keeps its original hash, so removing by the same object finds its entry.
            backingMap.remove(staleRef);
        }
    }

    private WeakReference<K> createIdentityRef(K key) {
        return new IdentityWeakReference<K>(key);
    }

    private WeakReference<K> createIdentityRefQueued(K key, ReferenceQueue<K> staleQueue) {
        return new IdentityWeakReference<K>(key, staleQueue);
    }

    private static class IdentityWeakReference<T> extends WeakReference<T> {
        private final int identityHash;

        IdentityWeakReference(T referent) {
            this(referent, null);
        }

        IdentityWeakReference(T referent, ReferenceQueue<T> queue) {
            super(referent, queue);
            // The hash is captured once because the referent may later be cleared, and the hash
            // must stay stable while the reference sits in the map.
            identityHash = ( referent == null ? 0 : System.identityHashCode(referent) );
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (! (other instanceof IdentityWeakReference)) return false;
            IdentityWeakReference me = this;
            IdentityWeakReference he = (IdentityWeakReference)other;
            Object myReferent = me.get();
            // Two references are equal only while the referent is still alive and is the same
            // object in both.
            return (myReferent != null) && (myReferent == he.get());
        }

        public int hashCode() {
             return identityHash;
        }
    }

}
