/*
 * Yields its single element exactly once. pending starts true, the first next clears it and
 * returns the element, and any later next throws NoSuchElementException. remove is always
 * unsupported.
 */
package com.zalrizo.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * An iterator over a single element.
 *
 */
public class OneElementIterator<T> implements Iterator<T> {
    @Nonnull private final T element;
    private boolean pending = true;

    public OneElementIterator(@Nonnull T element) {
        this.element = element;
    }

    public boolean hasNext() {
        return pending;
    }

    public T next() {
        if (pending) {
            pending = false;
            return element;
        } else {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
