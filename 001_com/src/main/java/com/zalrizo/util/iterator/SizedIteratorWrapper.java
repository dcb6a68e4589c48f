/*
 * Presents an ISizedIterator of V1 as one of V2. size, hasNext and remove pass straight to the
 * delegate, while next casts the delegate's value unchecked. Generic casts are erased, so a
 * mismatched value fails only where the caller uses it as V2.
 */
package com.zalrizo.util.iterator;

import com.zalrizo.util.ISizedIterator;

/**
 * Sized iterator that delegates to another sized iterator, casting its values.
 */
public class SizedIteratorWrapper<V1, V2> implements ISizedIterator<V2> {

    private ISizedIterator<V1> delegate;

    public SizedIteratorWrapper(ISizedIterator<V1> delegate) {
        this.delegate = delegate;
    }

    public int size() {
        return delegate.size();
    }

    public boolean hasNext() {
        return delegate.hasNext();
    }

    public V2 next() {
        return (V2) nextValue();
    }

    protected final V1 nextValue() {
        return delegate.next();
    }

    public void remove() {
        delegate.remove();
    }
}
