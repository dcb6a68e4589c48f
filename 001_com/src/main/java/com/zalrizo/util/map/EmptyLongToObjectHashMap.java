/*
 * Provides one shared, empty LongToObjectHashMap. It rejects each put variant with an
 * IllegalStateException and answers key and value queries with shared empty results.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.ILongIterator;
import com.zalrizo.util.iterator.IteratorUtils;

import java.util.Collections;
import java.util.Set;

public final class EmptyLongToObjectHashMap extends LongToObjectHashMap<Object> {
  private static final long serialVersionUID = -3857228171832259057L;

  private static EmptyLongToObjectHashMap EMPTY_MAP = new EmptyLongToObjectHashMap();

  @SuppressWarnings("unchecked")
  public static <T> LongToObjectHashMap<T> getEmptyMap() {
    // The same single instance is returned for every type argument, through an unchecked cast.
    return (LongToObjectHashMap<T>) EMPTY_MAP;
  }

  private EmptyLongToObjectHashMap() {
    super();
  }

  public long[] longKeyArray() {
    return ArrayUtilityFunctions.EMPTY_LONG_ARRAY;
  }

  @Override
  public ILongIterator longKeyIterator() {
    return IteratorUtils.EMPTY_LONG_ITERATOR;
  }

  @Override
  protected void put(LongToObjectHashMap.Entry<Object> e) {
    // modificationNotAllowed() throws the exception itself, so the throw here is never reached.
    throw modificationNotAllowed();
  }

  @Override
  public Object put(long key, Object value) {
    throw modificationNotAllowed();
  }

  @Override
  public void putAll(AbstractHashMap<LongToObjectHashMap.Entry<Object>, Long, Object> m) {
    throw modificationNotAllowed();
  }

  @Override
  public Set<Long> keySet() {
    // Both views are immutable empty sets from Collections, not views built over the table.
    return Collections.emptySet();
  }

  @Override
  public Set<Object> values() {
    return Collections.emptySet();
  }

  /**
   * Throws the exception itself instead of returning it; the return type only lets callers write
   * throw modificationNotAllowed() as a statement that ends the method.
   */
  private IllegalStateException modificationNotAllowed() {
    throw new IllegalStateException(getClass().getSimpleName() +
      " does not allow modifications.");
  }
}
