/*
 * Cloneable variant whose clone() can be called through the interface type.
 */
package com.zalrizo.util;

public interface PublicCloneable extends Cloneable
{
	Object clone();
}
