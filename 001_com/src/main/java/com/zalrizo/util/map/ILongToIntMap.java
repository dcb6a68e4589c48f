package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.ILongIterator;

import java.util.Set;

public interface ILongToIntMap {
  /**
   * Sentinel returned where no mapping exists, so Integer.MIN_VALUE cannot be told apart from an
   * absent key.
   */
  int UNDEFINED_VALUE = Integer.MIN_VALUE;
  public int size();

  public int get(long key);

  /**
   * Returns <tt>true</tt> if this map contains a mapping for the specified
   * key.
   *
   * @param key key whose presence in this map is to be tested
   * @return <tt>true</tt> if this map contains a mapping for the specified
   *         key.
   */
  boolean containsKey(long key);

  /**
   * Returns <tt>true</tt> if this map maps one or more keys to the
   * specified value.  This
   * operation will probably require time linear in the map size for most
   * implementations.
   *
   * @param value value whose presence in this map is to be tested
   * @return <tt>true</tt> if this map maps one or more keys to the
   *         specified value
   */
  boolean containsValue(int value);

  Entry getEntry(long key);

  /**
   * Starts a stateful walk; getNextEntry() continues it.
   */
  Entry getFirstEntry();

  Entry getNextEntry();

  Set<? extends Entry> entrySet();

  public int put(long key, int value);

  public int remove(long key);

  /**
   * Removes all of the mappings from this map. The map will be empty
   * after this call returns.
   */
  void clear();

  ILongIterator longKeyIterator();

  long[] longKeyArray();

  IIntIterator intValueIterator();

  interface Entry {
    public long getKey();

    public int getValue();
  }

  /**
   * Returns <tt>true</tt> if this map contains no key-value mappings.
   *
   * @return <tt>true</tt> if this map contains no key-value mappings.
   */
  boolean isEmpty();
}
