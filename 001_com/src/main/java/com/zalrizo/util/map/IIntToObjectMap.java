package com.zalrizo.util.map;

public interface IIntToObjectMap<V> {
  /////////////////////////////////////////////////////////////////////////////////////
  // basic operations
  /////////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the number of key-value mappings in this map.
   *
   * @return the number of key-value mappings in this map.
   */
  int size();

  V get(int key);

  /**
   * Returns <tt>true</tt> if this map contains a mapping for the specified
   * key.
   *
   * @param key key whose presence in this map is to be tested
   * @return <tt>true</tt> if this map contains a mapping for the specified
   *         key.
   */
  boolean containsKey(int key);

  /**
   * Returns <tt>true</tt> if this map maps one or more keys to the
   * specified value.  More formally, returns <tt>true</tt> if and only if
   * this map contains at least one mapping to a value <tt>v</tt> equal
   * to <tt>(value==null ? v==null : value.equals(v))</tt>.
   *
   * @param value value whose presence in this map is to be tested
   * @return <tt>true</tt> if this map maps one or more keys to the
   *         specified value
   */
  boolean containsValue(Object value);

  /**
   * Returns the entry of this map for the specified key.
   *
   * @param key key whose entry is to be returned.
   * @return the entry for the specified key.
   */
  Entry<V> getEntry(int key);

  /**
   * Starts a shared walk that getNextEntry() continues.
   */
  Entry<V> getFirstEntry();

  /**
   * Valid only after getFirstEntry() or a previous getNextEntry().
   */
  Entry<V> getNextEntry();

  public interface Entry<V> {
    int getKey();

    V getValue();
  }
}
