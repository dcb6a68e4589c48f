/*
 * Subtype of Comparator that adds no methods of its own.
 */
package com.zalrizo.util;

import java.util.Comparator;

public interface IComparator<T> extends Comparator<T>
{
}
