/*
 * Declares a generic lookup that returns an object for a value of type I.
 */
package com.zalrizo.util.reflect.proxy2.delegate;

public interface IDelegateInvocationHandler<I>
{
    public Object getDelegate( I info );
}
