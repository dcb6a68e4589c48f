package com.zalrizo.util;

/**
 * First-in first-out queue: elements are added at the back and popped from the front. The weight
 * is the number of elements as each queue counts them.
 */
public interface IQueue<T> extends Iterable<T>
{
    public void clear();

    public boolean isEmpty();

    public int size();

    public int weight();

    public T front();

    public T back();

    public void push(T elem);

    /**
     * Breaks FIFO order: the element becomes the next one pop returns.
     */
    public void pushFront(T elem);

    public T pop();
}
