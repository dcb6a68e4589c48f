package com.zalrizo.collections.list;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copy-on-write list that also hands out a snapshot of its elements as an array, for loops that
 * must not see later changes.
 */
public class CopyOnWriteArrayListExt<E> extends CopyOnWriteArrayList<E>
{
    private static final long serialVersionUID = 1L;

    /**
     * The elements as they stand now; later changes to the list do not show in the array.
     */
    public Object[] getArray()
    {
        // toArray returns a new array of the current elements. Writes to that array do not reach
        // the list.
        return toArray();
    }
}
