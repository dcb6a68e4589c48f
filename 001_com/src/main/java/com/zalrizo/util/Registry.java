package com.zalrizo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values, kept in registration order, with nested sub-registries. Values that are
 * Serializable (and sub-registries holding such values) are the persistent elements: writeObject
 * stores them and readObject merges stored elements back in; other values live only in memory.
 */
public class Registry implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** Key to value or to sub-registry. */
  private transient Map<Object, Object> elements = new LinkedHashMap<Object, Object>();

  public Registry()
  {
  }

  /**
   * The sub-registry under the key, created empty when the key has none.
   */
  public synchronized Registry getSubRegistry(Object key)
  {
    Object element = elements.get(key);
    // A plain value already under the key is replaced by a new empty sub-registry, so that value
    // is lost.
    if (!(element instanceof Registry))
    {
      element = new Registry();
      elements.put(key, element);
    }
    return (Registry) element;
  }

  public synchronized void register(String key, Object value)
  {
    // Replaces whatever is under the key, value or sub-registry; the key keeps the place of its
    // first registration.
    elements.put(key, value);
  }

  public void register(String key, int value)
  {
    register(key, Integer.valueOf(value));
  }

  public void register(String key, long value)
  {
    register(key, Long.valueOf(value));
  }

  public void register(String key, double value)
  {
    register(key, Double.valueOf(value));
  }

  public void register(String key, boolean value)
  {
    register(key, Boolean.valueOf(value));
  }

  public void register(String key, char value)
  {
    register(key, Character.valueOf(value));
  }

  public void register(String key, String value)
  {
    register(key, (Object) value);
  }

  public synchronized Object unregister(String key)
  {
    return elements.remove(key);
  }

  public synchronized boolean isRegistered(String key)
  {
    return elements.containsKey(key);
  }

  public synchronized Object getValue(String key)
  {
    return elements.get(key);
  }

  public int getIntValue(String key, int defaultValue)
  {
    Object value = getValue(key);
    // Any Number is narrowed, so a Double 2.9 under the key gives 2; a value of another type gives
    // the default.
    return value instanceof Number ? ((Number) value).intValue() : defaultValue;
  }

  public long getLongValue(String key, long defaultValue)
  {
    Object value = getValue(key);
    return value instanceof Number ? ((Number) value).longValue() : defaultValue;
  }

  public double getDoubleValue(String key, double defaultValue)
  {
    Object value = getValue(key);
    return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
  }

  public boolean getBooleanValue(String key, boolean defaultValue)
  {
    Object value = getValue(key);
    return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
  }

  public char getCharValue(String key, char defaultValue)
  {
    Object value = getValue(key);
    return value instanceof Character ? ((Character) value).charValue() : defaultValue;
  }

  public String getStringValue(String key, String defaultValue)
  {
    Object value = getValue(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  /**
   * The keys of the values and sub-registries, as strings, in registration order.
   */
  public synchronized Enumeration<String> getKeys()
  {
    java.util.List<String> keys = new java.util.ArrayList<String>(elements.size());
    // Keys put by getSubRegistry need not be strings, so each is shown through String.valueOf.
    for (Object key : elements.keySet())
      keys.add(String.valueOf(key));
    return Collections.enumeration(keys);
  }

  public synchronized void clear()
  {
    elements.clear();
  }

  /**
   * Tells whether writeObject would store anything.
   */
  public synchronized boolean hasPersistentElements()
  {
    for (Object value : elements.values())
    {
      // A sub-registry counts only when something below it is persistent; an empty one is never
      // stored.
      if (value instanceof Registry ? ((Registry) value).hasPersistentElements() : isPersistent(value))
        return true;
    }
    return false;
  }

  private static boolean isPersistent(Object value)
  {
    return value instanceof Serializable;
  }

  /**
   * Writes the persistent elements to the file.
   */
  public void save(String resource) throws BadRegistryFileException
  {
    // The file is overwritten; any IO failure, NotSerializableException included, comes out as
    // BadRegistryFileException.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(resource)))
    {
      writeObject(out);
    }
    catch (IOException e)
    {
      throw new BadRegistryFileException(e);
    }
  }

  /**
   * Writes the number of persistent elements, then each key and value; a sub-registry is written
   * as a nested registry.
   */
  protected synchronized void writeObject(ObjectOutputStream out) throws IOException
  {
    Map<Object, Object> persistent = new LinkedHashMap<Object, Object>();
    for (Map.Entry<Object, Object> entry : elements.entrySet())
    {
      Object value = entry.getValue();
      // Same test as hasPersistentElements, so the count written next already leaves out empty
      // sub-registries and non-Serializable values.
      if (value instanceof Registry ? ((Registry) value).hasPersistentElements() : isPersistent(value))
        persistent.put(entry.getKey(), value);
    }
    // The count comes first; readObject reads exactly this many entries back.
    out.writeInt(persistent.size());
    for (Map.Entry<Object, Object> entry : persistent.entrySet())
    {
      // Keys must be Serializable as well, or the write stops with NotSerializableException.
      if (!(entry.getKey() instanceof Serializable))
        throw new NotSerializableException(entry.getKey().getClass().getName());
      out.writeObject(entry.getKey());
      if (entry.getValue() instanceof Registry)
      {
        // True marks a nested registry written inline in this same format; false marks a plain
        // object.
        out.writeBoolean(true);
        ((Registry) entry.getValue()).writeObject(out);
      }
      else
      {
        out.writeBoolean(false);
        out.writeObject(entry.getValue());
      }
    }
  }

  /**
   * Reads what writeObject wrote and merges it in: stored values replace those under the same
   * key, stored sub-registries are merged into the existing ones.
   */
  protected synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // An object built by deserialization has no map, because the field initializer of a transient
    // field does not run then.
    if (elements == null)
      elements = new LinkedHashMap<Object, Object>();
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      Object key = in.readObject();
      // A stored sub-registry merges into the one under the key; a plain value there is replaced
      // by an empty sub-registry first.
      if (in.readBoolean())
        getSubRegistry(key).readObject(in);
      else
        elements.put(key, in.readObject());
    }
  }
}
