/*
 * Declares a boolean test on a reflected Method, named isDelegateMethod.
 */
package com.zalrizo.util.reflect.proxy2.delegate;

import java.lang.reflect.Method;

public interface IDelegateMethodInfoProvider
{
    public boolean isDelegateMethod( Method method );
}
