/*
 * Marks int iterators that also report an element count.
 */
package com.zalrizo.util.iterator;

import com.zalrizo.util.IIntIterator;

public interface IIntSizedIterator extends IIntIterator, ISizedAbstractIterator
{

}
