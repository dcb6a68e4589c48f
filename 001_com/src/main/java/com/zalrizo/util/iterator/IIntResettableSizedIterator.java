/*
 * Joins resettable and sized int iteration into one type.
 */
package com.zalrizo.util.iterator;

public interface IIntResettableSizedIterator extends IIntResettableIterator, IIntSizedIterator
{

}
