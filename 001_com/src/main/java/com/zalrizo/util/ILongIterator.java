package com.zalrizo.util;

/**
 * Primitive iterator that avoids boxing longs.
 */
public interface ILongIterator {
	public boolean hasNext();
	/**
	 * Returns a primitive long, so there is no null end marker; check hasNext.
	 */
	public long next();
}
