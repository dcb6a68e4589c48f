package com.zalrizo.protocol.fast.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers its entries in the order they are registered, so that both ends of a stream can refer
 * to an entry by its index.
 */
public class IndexedDictionary<T>
{
  private final List<T> entries = new ArrayList<T>();
  private final Map<T, Integer> indexes = new HashMap<T, Integer>();

  /**
   * Returns the index of the value, adding it at the end when it is new.
   */
  public int register(T value)
  {
    // A value already present keeps its first index; no duplicate entry is added.
    final Integer index = indexes.get(value);
    if (null != index)
    {
      return index;
    }
    entries.add(value);
    indexes.put(value, entries.size() - 1);
    return entries.size() - 1;
  }

  /**
   * Puts the value at the index: the next free index adds it, a used one replaces its entry.
   */
  public void register(int index, T value)
  {
    // An index beyond the next free one makes entries.set throw IndexOutOfBoundsException.
    if (index == entries.size())
    {
      entries.add(value);
    }
    else
    {
      final T old = entries.set(index, value);
      // The old entry's mapping is removed only if it points at this index, because the same value
      // may also be registered at another index.
      if (Integer.valueOf(index).equals(indexes.get(old)))
      {
        indexes.remove(old);
      }
    }
    indexes.put(value, index);
  }

  /**
   * @return the entry at the index, or null when there is none
   */
  public T lookup(int index)
  {
    // An index out of range gives null rather than throwing.
    return 0 <= index && index < entries.size() ? entries.get(index) : null;
  }

  public int size()
  {
    return entries.size();
  }

  public void clear()
  {
    entries.clear();
    indexes.clear();
  }
}
