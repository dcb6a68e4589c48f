/*
 * Keeps the elements in a circular array where head is the array slot of index 0, and slot maps an
 * index to its array slot with a single wrap. Adding at either end doubles the array when it is
 * full. Removing by index shifts the later elements forward. modCount goes up on every change,
 * which lets iterators detect changes made around them.
 */
package com.zalrizo.collections.list;

import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Double-ended queue in a circular array that, unlike java.util.ArrayDeque, also reads and removes
 * elements by index (index 0 is the first element). push and pop work on the front, as a stack.
 */
public class ArrayDeque<E> extends AbstractCollection<E>
{
    private Object[] elements;
    /** Index in elements of the first element. */
    private int head;
    private int size;
    private int modCount;

    public ArrayDeque()
    {
        this(16);
    }

    public ArrayDeque(int initialCapacity)
    {
        // Allocates at least one slot, because ensureRoom doubles the length and a zero length
        // would stay zero.
        elements = new Object[Math.max(initialCapacity, 1)];
    }

    private int slot(int index)
    {
        // One wrap is enough because callers pass at most size, and size never exceeds the
        // capacity; e.g. with capacity 16 and head 14, index 3 gives 17, which wraps to slot 1.
        int i = head + index;
        return i < elements.length ? i : i - elements.length;
    }

    private void ensureRoom()
    {
        if (size == elements.length)
        {
            // Copies in index order, so the grown array starts its elements at slot 0; e.g.
            // capacity 4 with head 2 holds indexes 0..3 in slots 2, 3, 0, 1, and they move to
            // slots 0..3 of an array of 8.
            Object[] grown = new Object[elements.length * 2];
            for (int i = 0; i < size; i++)
                grown[i] = elements[slot(i)];
            elements = grown;
            head = 0;
        }
    }

    private void checkIndex(int index)
    {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public boolean isEmpty()
    {
        return size == 0;
    }

    @Override
    public void clear()
    {
        // Nulls only the occupied slots, so the array drops its references to the removed
        // elements.
        for (int i = 0; i < size; i++)
            elements[slot(i)] = null;
        head = 0;
        size = 0;
        modCount++;
    }

    @Override
    public boolean add(E e)
    {
        addLast(e);
        return true;
    }

    public void addLast(E e)
    {
        ensureRoom();
        elements[slot(size)] = e;
        size++;
        modCount++;
    }

    public void addFirst(E e)
    {
        ensureRoom();
        // Steps head back one slot, wrapping from 0 to the last slot; ensureRoom has just made
        // sure a free slot is there.
        head = head == 0 ? elements.length - 1 : head - 1;
        elements[head] = e;
        size++;
        modCount++;
    }

    public void push(E e)
    {
        addFirst(e);
    }

    public E pop()
    {
        return removeFirst();
    }

    /**
     * The first element, or null when empty.
     */
    @SuppressWarnings("unchecked")
    public E peekFirst()
    {
        return size == 0 ? null : (E) elements[head];
    }

    /**
     * The last element, or null when empty.
     */
    @SuppressWarnings("unchecked")
    public E peekLast()
    {
        return size == 0 ? null : (E) elements[slot(size - 1)];
    }

    public E removeFirst()
    {
        if (size == 0)
            throw new NoSuchElementException();
        return remove(0);
    }

    public E removeLast()
    {
        if (size == 0)
            throw new NoSuchElementException();
        return remove(size - 1);
    }

    @SuppressWarnings("unchecked")
    public E get(int index)
    {
        checkIndex(index);
        return (E) elements[slot(index)];
    }

    /**
     * Removes the element at the index; the elements after it move one place towards the front.
     */
    @SuppressWarnings("unchecked")
    public E remove(int index)
    {
        checkIndex(index);
        E removed = (E) elements[slot(index)];
        if (index == 0)
        {
            elements[head] = null;
            // Removing the first element only advances head, with no shifting; slot(1) wraps when
            // head is the last slot.
            head = slot(1);
        }
        else
        {
            // Moves each later element one index forward; removing index 2 of 5 moves indexes 3
            // and 4 to 2 and 3, then nulls the old last slot. removeLast takes this path with no
            // moves.
            for (int i = index; i < size - 1; i++)
                elements[slot(i)] = elements[slot(i + 1)];
            elements[slot(size - 1)] = null;
        }
        size--;
        if (size == 0)
            head = 0;
        modCount++;
        return removed;
    }

    /**
     * Removes the first element equal to o.
     */
    @Override
    public boolean remove(Object o)
    {
        for (int i = 0; i < size; i++)
        {
            Object e = elements[slot(i)];
            // A null argument matches only a null element; any other value is compared by calling
            // equals on o.
            if (o == null ? e == null : o.equals(e))
            {
                remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<E> iterator()
    {
        return new Iterator<E>()
        {
            private int next;
            private int last = -1;
            private int expectedModCount = modCount;

            public boolean hasNext()
            {
                return next < size;
            }

            public E next()
            {
                if (expectedModCount != modCount)
                    throw new ConcurrentModificationException();
                if (next >= size)
                    throw new NoSuchElementException();
                last = next;
                return get(next++);
            }

            public void remove()
            {
                if (last < 0)
                    throw new IllegalStateException();
                if (expectedModCount != modCount)
                    throw new ConcurrentModificationException();
                ArrayDeque.this.remove(last);
                // The elements after last have moved one index forward, so the next element to
                // return now sits at last.
                next = last;
                last = -1;
                // Takes the count from after its own removal, so the following call to next does
                // not throw.
                expectedModCount = modCount;
            }
        };
    }
}
