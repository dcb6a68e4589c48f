/*
 * Iterator and Iterable in one object that walks a list backwards through a ListIterator placed
 * after its last element, so it can be used once in a for-each loop or as a stream.
 */
package com.zalrizo.util.iterator;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Goes through a list from its last element to its first.
 */
public class ReverseListIterator<T> implements Iterator<T>, Iterable<T>
{
    private final ListIterator<T> iterator;

    public ReverseListIterator(List<T> list)
    {
        // Starting at size puts the cursor past the end, so the first previous() returns the last
        // element; an empty list yields nothing.
        iterator = list.listIterator(list.size());
    }

    public boolean hasNext()
    {
        return iterator.hasPrevious();
    }

    public T next()
    {
        return iterator.previous();
    }

    public Iterator<T> iterator()
    {
        // Returns itself, so a second for-each over the same object sees nothing more.
        return this;
    }

    public Stream<T> stream()
    {
        // Iterable's default spliterator is built on iterator(), so the stream consumes this same
        // iterator, sequentially.
        return StreamSupport.stream(spliterator(), false);
    }
}
