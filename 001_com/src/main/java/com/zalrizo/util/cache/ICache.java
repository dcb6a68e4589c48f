/*
 * Contract for caches whose get returns the cached instance equal to its argument.
 */
package com.zalrizo.util.cache;

public interface ICache<T> {
  public T get(T t);
}
