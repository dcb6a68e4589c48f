package com.zalrizo.util.map;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A subclass which has facility to limit the size of the map. When exceeding the
 * capacity, it will remove the eldest element.
 *
 * @param <K>
 * @param <V>
 */
public class FixedSizeLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
  private static final long serialVersionUID = 8061361143852652352L;

  private int maxSize;

  /**
   * Constructs an insertion-ordered <tt>LinkedHashMap</tt> instance with
   * the specified initial capacity and load factor.
   *
   * @param maxSize         the maximum size of the map.
   * @param initialCapacity the initial capacity
   * @param loadFactor      the load factor
   * @throws IllegalArgumentException if the initial capacity is negative
   *                                  or the load factor is nonpositive
   */
  public FixedSizeLinkedHashMap(int maxSize, int initialCapacity,
                                float loadFactor) {
    super(initialCapacity, loadFactor);
    this.maxSize = maxSize;
  }

  /**
   * Constructs an empty insertion-ordered <tt>LinkedHashMap</tt> instance
   * with the specified initial capacity and a default load factor.
   *
   * @param maxSize         the maximum size of the map.
   * @param initialCapacity the initial capacity
   * @throws IllegalArgumentException if the initial capacity is negative
   */
  public FixedSizeLinkedHashMap(int maxSize, int initialCapacity) {
    super(initialCapacity);
    this.maxSize = maxSize;
  }

  /**
   * Constructs an empty insertion-ordered <tt>LinkedHashMap</tt> instance
   * with the default initial capacity and load factor.
   *
   * @param maxSize the maximum size of the map.
   */
  public FixedSizeLinkedHashMap(int maxSize) {
    super();
    this.maxSize = maxSize;
  }

  /**
   * Constructs an insertion-ordered <tt>LinkedHashMap</tt> instance with
   * the same mappings as the specified map, less its eldest ones beyond maxSize.
   *
   * @param maxSize the maximum size of the map.
   * @param m       the map whose mappings are to be placed in this map
   * @throws NullPointerException if the specified map is null
   */
  public FixedSizeLinkedHashMap(int maxSize, Map<? extends K, ? extends V> m) {
    super();
    this.maxSize = maxSize;
    putAll(m);
  }

  /**
   * Constructs an empty <tt>LinkedHashMap</tt> instance with the
   * specified initial capacity, load factor and ordering mode.
   *
   * @param maxSize         the maximum size of the map.
   * @param initialCapacity the initial capacity
   * @param loadFactor      the load factor
   * @param accessOrder     the ordering mode - <tt>true</tt> for
   *                        access-order, <tt>false</tt> for insertion-order
   * @throws IllegalArgumentException if the initial capacity is negative
   *                                  or the load factor is nonpositive
   */
  public FixedSizeLinkedHashMap(int maxSize, int initialCapacity,
                                float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);
    this.maxSize = maxSize;
  }

  protected boolean removeEldestEntry(Map.Entry entry) {
    // Checked after each insertion; evicts one eldest entry once size exceeds maxSize.
    return size() > maxSize;
  }
}
