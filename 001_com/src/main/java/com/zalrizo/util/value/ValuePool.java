package com.zalrizo.util.value;

import java.util.ArrayList;

/**
 * A pool of reusable Value objects.
 * <p>
 * Pooling of Value objects can reduce the cost of creating Value objects and
 * the garbage collection cost associated with it.
 * </p>
 * <p>
 * A shared pool of value objects is available through getSharePool static
 * method.
 * </p>
 * <p>
 * Instance of pool can be created with minimum initial capacity if different
 * values are expected when compared to default SHARED_POOL.
 * </p>
 */
public final class ValuePool {
    /**
     * Constructor.
     */
    public ValuePool() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Constructor with a minimum capacity.
     * 
     * @param capacity
     *        the initial capacity
     */
    public ValuePool(final int capacity) {
        // The capacity only pre-sizes the list; the pool has no upper bound, so every returned
        // Value is kept.
        instances = new ArrayList(capacity);
    }

    /**
     * Gets the shared pool.
     */
    public static ValuePool getSharePool() {
        return SHARED_POOL;
    }

    /**
     * Creates a new instance of Value object if none exists in the pool.
     */
    public Value getInstance() {
        synchronized (instances) {
            // The last element is taken so removal does not shift the list; an empty pool falls
            // through to allocate a new Value outside the lock.
            int size = instances.size() - 1;
            if (size >= 0) {
                return (Value) instances.remove(size);
            }
        }
        return new Value();
    }

    /**
     * Creates a new instance of Value object if none exists in the pool.
     * 
     * @param type
     *        the value type
     */
    public Value getInstance(final int type) {
        Value v = getInstance();
        v.setType(type);
        return v;
    }

    /**
     * Gets an instance of Value object from the pool.
     * 
     * @param value
     *        the value
     * @param type
     *        the value type
     */
    public Value getInstance(final String value, final int type) {
        Value v = getInstance();
        v.setType(type);
        v.setValue(value);
        return v;
    }

    /**
     * Creates a new instance of Value object if none exists in the pool.
     * 
     * @param copyFrom
     *        the copy-from value
     */
    public Value getInstance(final Value copyFrom) {
        Value v = getInstance();

        // The type is set before copying the content, matching the order used in putInstance.
        v.setType(copyFrom.type());
        v.copyContentFrom(copyFrom);

        return v;
    }

    /**
     * Puts an instance of Value object into the pool.
     * 
     * @param value
     *        the value to put back to the pool
     */
    public void putInstance(final Value value) {
        synchronized (instances) {
            // A returned Value is reset to type 0 and cleared before it becomes reusable. Callers
            // must not keep using it after putting it back.
            value.setType(Value.typeNone);
            value.clear();
            instances.add(value);
        }
    }

    private static final int DEFAULT_CAPACITY = 1000;
    private static final ValuePool SHARED_POOL = new ValuePool();
    private final ArrayList instances;
}
