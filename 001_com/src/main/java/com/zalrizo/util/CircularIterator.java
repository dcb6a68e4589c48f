package com.zalrizo.util;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Provides ability to create iterator starting at a given position of a fixed list of entries and
 * that can be reset or transversed an arbitrary number of times without receiving the
 * <code>ConcurrentModificationException</code>.
 */
public class CircularIterator<T> implements IResettableIterator<T> {
	public CircularIterator(T[] collection) {
		if (collection == null) {
			throw new NullPointerException("Collection parameter must not be null");
		}

		collection_ = collection;
		reset();
	}

	public CircularIterator(@Nonnull Collection<? extends T> collection) {
		// toArray returns Object[]; the cast is unchecked, so a typed T[] view of collection_
		// would fail at runtime.
		this((T[]) collection.toArray());
	}

	@Override
	public boolean hasNext() {
		// Never runs out on a non-empty array; next() wraps to index 0 forever.
		return (collection_.length != 0);
	}

	@Override
	public T next() {
		// Starts from -1 after reset, so the first next() returns element 0.
		if (++currentIndex_ == collection_.length) {
			currentIndex_ = 0;
		}

		return collection_[currentIndex_];
	}

	/**
	 * Always throws <code>UnsupportedOperationException</code>.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		currentIndex_ = -1;
	}

	public final int size() {
		return collection_.length;
	}

	public final int getCurrentIndex() {
		return currentIndex_;
	}

	public final T peek() {
		// Throws ArrayIndexOutOfBoundsException if called after reset and before next.
		return collection_[currentIndex_];
	}

	public final void setPos(int pos) {
		// Stored one back so the following next() returns the element at pos.
		currentIndex_ = pos - 1;
	}

	protected T[] collection_;
	protected int currentIndex_;
}
