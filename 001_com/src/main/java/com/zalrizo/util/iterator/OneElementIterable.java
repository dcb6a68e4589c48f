/*
 * Wraps one non-null element as an Iterable. Each iterator call returns a fresh
 * OneElementIterator, so the element can be iterated repeatedly.
 */
package com.zalrizo.util.iterator;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * An iterable over a single element.
 *
 */
public class OneElementIterable<T> implements Iterable<T> {
    @Nonnull private final T element;

    public OneElementIterable(@Nonnull T element) {
        this.element = element;
    }

    @Nonnull
    @Override
    public Iterator<T> iterator() {
        return new OneElementIterator<>(element);
    }
}
