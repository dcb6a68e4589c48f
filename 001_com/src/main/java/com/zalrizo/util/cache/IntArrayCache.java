/*
 * Deduplicates int arrays by interning IntArrayHolder wrappers in an ImmutableObjectCache, so
 * content-equal arrays resolve to one shared instance.
 */
package com.zalrizo.util.cache;

import com.zalrizo.util.array.IntArrayHolder;

public class IntArrayCache {
    private final ImmutableObjectCache<IntArrayHolder> cache;

    public IntArrayCache() {
        cache = new ImmutableObjectCache<IntArrayHolder>();
    }

    public IntArrayCache(int capacity) {
        cache = new ImmutableObjectCache<IntArrayHolder>(capacity);
    }

    public int[] put(int[] array) {
        int[] res = null;
        if (array != null) {
            IntArrayHolder wrapper = IntArrayHolder.valueOf(array);
            res = cache.get(wrapper).get();
        }
        return res;
    }

    public int size() {
        return cache.size();
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Returns the array from the removed cached holder, which may differ from the argument
     * instance, or null when nothing equal was cached.
     */
    public int[] remove(int[] array) {
        int[] res = null;
        final IntArrayHolder wrapper = cache.remove(IntArrayHolder.valueOf(array));
        if (wrapper != null) {
            res = wrapper.get();
        }
        return res;
    }
}
