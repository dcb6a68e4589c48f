package com.zalrizo.util;

import java.util.Iterator;

/**
 * A path made of components.
 */
public interface IPath
{
	/**
	 * Components are indexed from 0 up to getCount minus one.
	 */
	public Object getPathComponent(int index);

	public Iterator getPath();

	public int getCount();
}
