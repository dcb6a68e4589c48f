/*
 * Marks int iterators that can also be reset and cloned.
 */
package com.zalrizo.util.iterator;

import com.zalrizo.util.IIntIterator;

public interface IIntResettableIterator extends IIntIterator, IResettableAbstractIterator
{
}
