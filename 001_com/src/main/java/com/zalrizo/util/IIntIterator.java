package com.zalrizo.util;

/**
 * Primitive iterator that avoids boxing ints.
 */
public interface IIntIterator {
	public boolean hasNext();
	/**
	 * Returns a primitive int, so there is no null end marker; call hasNext first.
	 */
	public int next();
}
