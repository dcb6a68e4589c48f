package com.zalrizo.util.eventqueue;

import java.util.Collection;

/**
 * Diagnosable queues are queues available to diagnostics facility
 * to query status. They operate on generic objects.
 */
public interface DiagnosabeQueue<T>
{
    /**
     * @return queue name
     */
    public String getName();

    /**@return size of a queue*/
    public int size();

    /**
     * @return copy of the objects inside, or null if not available.*/
    public Collection<T> getElementsCopy();
}
