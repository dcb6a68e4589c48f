package com.zalrizo.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that takes another iterator as input and includes only values that match a given filter.
 */
public class FilterIterator<E> implements Iterator<E>
{
    private final Iterator<E> source;
    private final IFilter<E> filter;

    /**
     * The next match is fetched lazily on the first hasNext call after construction or after
     * each next.
     */
    private boolean notFetched = true;
    private E nextElement;

    public FilterIterator(Iterator<E> source, IFilter<E> filter)
    {
        this.source = source;
        this.filter = filter;
    }

    @Override
    public boolean hasNext()
    {
        if (notFetched)
        {
            nextElement = fetchNext();
            notFetched = false;
        }

        // A null element marks the end, so a matching null in the source ends iteration early.
        return nextElement != null;
    }

    @Override
    public E next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }

        final E result = nextElement;
        // The following match is fetched lazily by the next hasNext call, so the source stays on
        // the returned element when next returns.
        notFetched = true;

        return result;
    }

    @Override
    public void remove()
    {
        // This acts on the source's last returned element, which is the one this iterator
        // returned last unless hasNext was called in between.
        source.remove();
    }

    private E fetchNext()
    {
        E candidate;
        E result = null;

        while (source.hasNext())
        {
            candidate = source.next();
            if (filter.match(candidate))
            {
                result = candidate;
                break;
            }
        }

        return result;
    }

    public interface IFilter<E>
    {
        public boolean match(E element);
    }
}
