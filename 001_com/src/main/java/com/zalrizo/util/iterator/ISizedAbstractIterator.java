/*
 * Adds a size query to iterators, returning an element count.
 */
package com.zalrizo.util.iterator;

public interface ISizedAbstractIterator
{
    int size();
}
