/*
 * Walks the elements of an array, or of a copy of a collection, in order. reset sends the cursor
 * back to the start so the same elements can be read again, and removal is refused.
 */
package com.zalrizo.util;

import java.util.Collection;

/**
 * A resettable iterator over an array, or over a snapshot of a collection's elements.
 */
public final class ArrayIterator<E>
    implements IResettableIterator<E>
{
    private final Object[]  elements;
    private final int       size;
    private int             cursor = 0;


    public ArrayIterator(final E[] elements)
    {
        // The array is kept by reference, so later writes to it show up during iteration. A null
        // array gives a size of zero.
        this.elements = elements;
        if (this.elements != null) {
            this.size = this.elements.length;
        }
        else {
            this.size = 0;
        }
    }

    public ArrayIterator(final Collection<E> elements)
    {
        this.size = elements.size();
        // The collection's elements are copied here in its iteration order, so later changes to
        // the collection do not affect this iterator.
        this.elements = new Object[this.size];
        int pos = 0;
        for (final E elem : elements) {
            this.elements[pos++] = elem;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        this.cursor = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext()
    {
        return (this.cursor < size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public E next()
    {
        return (E)elements[this.cursor++];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove()
    {
        //************************************************************************
        // Modifications to a bound local array is expressly forbidden.
        //************************************************************************
        throw new UnsupportedOperationException();
    }
}
