/*
 * Maps a reflected method to an integer identifier.
 */
package com.zalrizo.rmi;

public interface IRMIMethodsInformation
{
	public int getMethodId(java.lang.reflect.Method method);
}
