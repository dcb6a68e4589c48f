/*
 * Lets an iterator restart from its beginning and be copied.
 */
package com.zalrizo.util.iterator;

public interface IResettableAbstractIterator
{
    void reset();

    Object clone();
}
