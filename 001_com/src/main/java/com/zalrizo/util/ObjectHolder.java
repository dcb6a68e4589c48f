package com.zalrizo.util;

/**
 * A mutable box, useful for returning a value from an anonymous class or lambda that can only
 * capture final variables.
 */
public class ObjectHolder<E> {

    public ObjectHolder() {
    }

    public ObjectHolder(E value) {
        this.value = value;
    }

    private E value;

    /**
     * Sets object to hold.
     *
     * @param obj object to hold
     */
    public final void setObject(E obj) {
        value = obj;
    }

    /**
     * Gets the object held.
     *
     * @return object held
     */
    public final E getObject() {
        return value;
    }

    /**
     * Determines whether no object is held.
     *
     * @return true if value is null.
     */
    public final boolean isNull() {
        // Cannot tell an unset holder from one set to null.
        return value == null;
    }
}
