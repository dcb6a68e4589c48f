package com.zalrizo.util;

/**
 * <p>
 * Provides the IRepositorable type, id and location methods.<br/>
 * Also includes a special clone which does not throw a {@link CloneNotSupportedException}.
 */
public abstract class AbstractRepositorable implements IRepositorable {

    @Override
    final public Class getType() {
        return this.getClass();
    }

    @Override
    final public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    final public String getLocation() {
        return this.location;
    }

    /**
     * Returns a clone without a {@link CloneNotSupportedException}.
     */
    @Override
    public Object clone() {
        try {
            // Shallow copy; id and location are shared with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Gives null when the concrete class does not implement Cloneable, so callers must
            // check for null.
            return null;
        }
    }

    private String id, location;
}
