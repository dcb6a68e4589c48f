/*
 * Deduplicates boolean arrays by wrapping each in a BooleanArrayHolder and interning the holder in
 * an ImmutableObjectCache, so content-equal arrays resolve to one shared instance.
 */
package com.zalrizo.util.cache;

import com.zalrizo.util.array.BooleanArrayHolder;

public class BooleanArrayCache {
    private final ImmutableObjectCache<BooleanArrayHolder> cache;

    public BooleanArrayCache() {
        cache = new ImmutableObjectCache<BooleanArrayHolder>();
    }

    public BooleanArrayCache(int capacity) {
        cache = new ImmutableObjectCache<BooleanArrayHolder>(capacity);
    }

    /**
     * Returns the array inside the holder already cached for equal content, which may be a
     * different instance than the argument; null in gives null out and caches nothing.
     */
    public boolean[] put(boolean[] array) {
        boolean[] res = null;
        if (array != null) {
            BooleanArrayHolder wrapper = BooleanArrayHolder.valueOf(array);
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

    public boolean[] remove(boolean[] array) {
        boolean[] res = null;
        final BooleanArrayHolder wrapper = cache.remove(BooleanArrayHolder.valueOf(array));
        if (wrapper != null) {
            res = wrapper.get();
        }
        return res;
    }
}
