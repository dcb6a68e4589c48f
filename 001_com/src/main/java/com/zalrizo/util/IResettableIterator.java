package com.zalrizo.util;

import java.util.Iterator;

/**
 * Iterator that can start over from the first element.
 */
public interface IResettableIterator<T> extends Iterator<T>
{
    /**
     * After reset, the next call to next() returns the first element again.
     */
    public void reset();
}
