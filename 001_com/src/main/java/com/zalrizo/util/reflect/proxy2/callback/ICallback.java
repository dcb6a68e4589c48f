/*
 * Declares one call that takes an object, returns an object and may throw any Throwable.
 */
package com.zalrizo.util.reflect.proxy2.callback;

public interface ICallback
{
    public Object call( Object object ) throws Throwable;
}
