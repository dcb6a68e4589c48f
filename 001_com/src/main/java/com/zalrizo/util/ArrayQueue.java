/*
 * Wraps an ArrayQueueList and routes calls to it, holding this object's monitor in the
 * synchronized methods so threads can push, pop and iterate one shared queue. The list does the
 * element storage, null handling and weight counting.
 */
package com.zalrizo.util;

import java.util.Collection;
import java.util.Iterator;

public class ArrayQueue<T> implements IQueue<T>
{
    protected ArrayQueueList<T> impl_;

    public ArrayQueue()
    {
        impl_ = new ArrayQueueList<T>();
    }

    public ArrayQueue(Collection<? extends T> other)
    {
        // The list adds the given elements in iteration order and counts each one into the weight.
        impl_ = new ArrayQueueList<T>(other);
    }

    @Override
    public synchronized String toString()
    {
        return getClass().getSimpleName() + '(' + impl_.toString() + ')';
    }

    @Override
    public boolean equals(Object queue)
    {
        // Only another ArrayQueue can be equal. The typed overload then compares the wrapped lists
        // element by element.
        return queue instanceof ArrayQueue && equals((ArrayQueue<?>)queue);
    }

    public synchronized boolean equals(ArrayQueue<?> queue)
    {
        return impl_.equals(queue.impl_);
    }

    @Override
    public synchronized void clear()
    {
        impl_.clear();
    }

    @Override
    public boolean isEmpty()
    {
        return  impl_.isEmpty();
    }

    @Override
    public int size()
    {
        return impl_.size();
    }

    @Override
    public int weight()
    {
        // Weight is the sum of getWeight over WeightedEvent elements, with every other element
        // counting as 1.
        return impl_.weight();
    }

    @Override
    public synchronized T front()
    {
        return impl_.front();
    }

    @Override
    public synchronized T back()
    {
        return impl_.back();
    }

    public synchronized boolean add(T elem)
    {
        return impl_.add(elem);
    }

    /**
     * Synchronized like the other modifiers.
     */
    @Override
    public synchronized void push(T elem)
    {
        impl_.push(elem);
    }

    @Override
    public synchronized void pushFront(T elem)
    {
        impl_.pushFront(elem);
    }

    @Override
    public synchronized T pop()
    {
        return  impl_.pop();
    }

    @Override
    public synchronized Iterator<T> iterator()
    {
        // The lock is held only while the iterator is created, not while the caller uses it.
        return impl_.iterator();
    }

    /**
     * This and other mods that may come after it are forbidden.
     * Every modifier must be secured with locks.
     */

    @Deprecated
    public boolean addAll(Collection<? extends T> toAdd)
    {
        return impl_.addAll(toAdd);
    }

    @Deprecated
    protected boolean remove(Object elem)
    {
        return impl_.remove(elem);
    }

    @Deprecated
    protected Object[] toArray()
    {
        return impl_.toArray();
    }
}
