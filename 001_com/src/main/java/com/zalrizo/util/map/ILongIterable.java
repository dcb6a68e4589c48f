package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;

/**
 * Similar to Iterable, however, this class does not have the
 * same restrictions as the Java's Iterator. In particular,
 * the semantics of the iterator is different in that it does not
 * have hasNext(), but instead, you need to check against a defined
 * value to determine that the iterator has ended.
 *
 * @see java.lang.Iterable
 */
public interface ILongIterable {
  /**
   * End of iteration is detected by a defined value, not by a hasNext() check.
   */
  ILongIterator longIterator();
}
