/*
 * Holds at most one element in a single field, with null meaning empty. push and pushFront both
 * overwrite it; front and back return it without removing it; pop returns it and clears the field.
 */
package com.zalrizo.collections;

import com.zalrizo.util.IQueue;
import com.zalrizo.util.iterator.OneElementIterator;

import java.util.Collections;
import java.util.Iterator;

/**
 * Queue that holds at most one element; pushing replaces the current one.
 *
 * @param <E> element type
 */
public class OneElementQueue<E>
    implements IQueue<E>
{
    private E element;


    @Override
    public void clear()
    {
        this.element = null;
    }

    @Override
    public boolean isEmpty()
    {
        // A pushed null therefore cannot be told apart from an empty queue.
        return ( this.element == null );
    }

    @Override
    public int size()
    {
        return ( this.element != null ) ? 1 : 0;
    }

    @Override
    public int weight()
    {
        // Weight is therefore 0 or 1.
        return size();
    }


    @Override
    public E front()
    {
        return this.element;
    }

    @Override
    public E back()
    {
        return this.element;
    }

    @Override
    public void push( E element )
    {
        this.element = element;
    }

    @Override
    public void pushFront( E element )
    {
        this.element = element;
    }

    @Override
    public E pop()
    {
        E element = this.element;
        this.element = null;

        return element;
    }


    @Override
    public Iterator<E> iterator()
    {
        // An empty queue yields the library's empty iterator.
        return ( this.element != null ) ? new OneElementIterator<E>( this.element ) : Collections.<E>emptyIterator();
    }
}
