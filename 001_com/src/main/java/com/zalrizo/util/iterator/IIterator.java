package com.zalrizo.util.iterator;

/**
 * This interface defines mechanism of iterator. It does not extend any standard java class.
 *
 */
public interface IIterator
{
    /**
     * Returns <tt>true</tt> if the iteration has more elements.
     *
     * @return <tt>true</tt> if the iterator has more elements.
     */
    boolean hasNext();

    /**
     * Iterators in this package that do not support removal throw UnsupportedOperationException
     * here.
     */
    void remove();
}
