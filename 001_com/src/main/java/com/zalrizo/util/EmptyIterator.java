/*
 * An iterator that yields nothing. hasNext is always false and next throws NoSuchElementException.
 * remove throws IllegalStateException because no element was ever returned.
 */
package com.zalrizo.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over nothing; one shared instance serves every element type.
 */
public final class EmptyIterator<T> implements Iterator<T>
{
    private static final EmptyIterator<Object> INSTANCE = new EmptyIterator<Object>();

    private EmptyIterator()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T> EmptyIterator<T> getInstance()
    {
        // The unchecked cast holds because this iterator never returns an element, so its type
        // parameter is never used.
        return (EmptyIterator<T>) INSTANCE;
    }

    public boolean hasNext()
    {
        return false;
    }

    public T next()
    {
        throw new NoSuchElementException();
    }

    public void remove()
    {
        throw new IllegalStateException();
    }
}
