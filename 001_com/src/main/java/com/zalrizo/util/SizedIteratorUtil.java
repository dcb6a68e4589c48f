/*
 * Adapts collections to ISizedIterator and drains such iterators into collections. fill keeps
 * adding next() until hasNext() is false, then returns the same target, so passing a new empty
 * collection builds a copy.
 */
package com.zalrizo.util;

import java.util.Collection;
import java.util.Iterator;

public class SizedIteratorUtil
{

    public static <T, C extends Collection<T>> C fill(C target, ISizedIterator<T> iterator)
    {
        while (iterator.hasNext())
        {
            target.add(iterator.next());
        }
        return target;
    }

    public static <T> ISizedIterator<T> newSizedIterator(final Collection<T> col)
    {
        return newSizedIterator(col, false);
    }

    /**
     * size() reports the collection's current size, not how many elements are still left to
     * iterate. With readOnly set, remove throws UnsupportedOperationException; otherwise it goes
     * to the collection's own iterator.
     */
    public static <T> ISizedIterator<T> newSizedIterator(final Collection<T> col, final boolean readOnly)
    {
        return new ISizedIterator<T>()
        {

            final Iterator<T> iterator_ = col.iterator();

            public int size()
            {
                return col.size();
            }

            public boolean hasNext()
            {
                return iterator_.hasNext();
            }

            public T next()
            {
                return iterator_.next();
            }

            public void remove()
            {
                if (readOnly)
                    throw new UnsupportedOperationException();
                iterator_.remove();
            }
        };
    }

}
