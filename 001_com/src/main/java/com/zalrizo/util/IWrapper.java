package com.zalrizo.util;

/**
 * Object that wraps another of the same kind.
 */
public interface IWrapper<T>
{
	/**
	 * The innermost wrapped object.
	 */
	public T unwrap();
}
