/*
 * Declares a boolean test on a reflected Method, named isCallbackMethod.
 */
package com.zalrizo.util.reflect.proxy2.callback;

import java.lang.reflect.Method;

public interface ICallbackMethodInfoProvider
{
    public boolean isCallbackMethod( Method method );
}
