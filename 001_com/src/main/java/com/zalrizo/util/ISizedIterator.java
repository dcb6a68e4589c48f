package com.zalrizo.util;

import java.util.Iterator;

/**
 * Iterator that also tells how many elements it covers.
 */
public interface ISizedIterator<T> extends Iterator<T>
{
    /**
     * The number of elements this iteration covers in all.
     */
    public int size();
}
