/*
 * Iterates over primitive double values without boxing them.
 */
package com.zalrizo.util;

public interface IDoubleIterator {
	public boolean hasNext();
	public double next();
}
