/*
 * Set whose elements are kept as weak keys of a WeakHashMap, each mapped to one shared marker
 * object. An element that is no longer strongly referenced elsewhere can drop out of size,
 * contains and iteration. Serialization writes the element count and then each element, and
 * reading rebuilds the map from them.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Weak - reference based java.util.Set implementation
 */
public class WeakHashSet<E> extends AbstractSet<E> implements Cloneable
{
	private static final Object marker = new Object();
	WeakHashMap<E, Object> map_ = new WeakHashMap<E, Object>();

	public Iterator<E> iterator()
	{
		return map_.keySet().iterator();
	}

	public int size()
	{
		return map_.size();
	}

	public boolean isEmpty()
	{
		return map_.isEmpty();
	}

	public boolean contains(Object o)
	{
		return map_.containsKey(o);
	}

	public boolean add(E o)
	{
		// put returns null only when the key was absent, so this is true just for a newly added
		// element.
		return map_.put(o, marker) == null;
	}

	public boolean remove(Object o)
	{
		// The identity check against the marker gives true only when the element was present.
		return map_.remove(o) == marker;
	}

	public void clear()
	{
		map_.clear();
	}

	@SuppressWarnings("unchecked")
	public WeakHashSet<E> clone()
	{
		try
		{
			WeakHashSet ws = (WeakHashSet) super.clone();
			// the shallow copy shares the map, so give the clone its own
			ws.map_ = new WeakHashMap<E, Object>(map_);
			return ws;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new InternalError();
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
		// The count comes first so readObject knows how many elements to read back.
		s.writeInt(map_.size());
		for (E obj : map_.keySet())
		{
			s.writeObject(obj);
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		map_ = new WeakHashMap<E, Object>();
		int size = s.readInt();
		for (int i = 0; i < size; i++)
		{
			@SuppressWarnings("unchecked")
			E obj = (E) s.readObject();
			// Every element is remapped to this JVM's static marker, which keeps remove's identity
			// check working after deserialization.
			map_.put(obj, marker);
		}
	}
}
