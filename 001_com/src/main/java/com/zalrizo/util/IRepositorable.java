package com.zalrizo.util;

/**
 * Object kept in an {@link ObjectRepository}: identified by its type and id, stored at a location.
 */
public interface IRepositorable
{
    public Class getType();

    public String getId();

    public void setId(String id);

    public String getLocation();

    public void setLocation(String location);

    public void store();

    public void restore();

    public void delete();

    /**
     * Declared public here so callers holding only this interface type can call clone, which
     * Object keeps protected.
     */
    public Object clone();
}
