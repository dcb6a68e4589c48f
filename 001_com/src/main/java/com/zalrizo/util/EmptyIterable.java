package com.zalrizo.util;

import java.util.Iterator;

/**
 * Implements an empty iterable object.
 *
 * @param <T> The type of the elements in the Iterable.
 */
public class EmptyIterable<T> implements Iterable<T> {
	/**
	 * Private so that the shared instance is the only one.
	 */
	private EmptyIterable() {}

	@Override
	public Iterator<T> iterator() { return EmptyIterator.<T>getInstance(); }

	@SuppressWarnings("unchecked")
	public static <T> Iterable<T> getInstance() { return INSTANCE; }
	/**
	 * One raw instance serves every element type; it holds no elements, so the unchecked cast is
	 * harmless.
	 */
	private static final Iterable INSTANCE = new EmptyIterable();
}
