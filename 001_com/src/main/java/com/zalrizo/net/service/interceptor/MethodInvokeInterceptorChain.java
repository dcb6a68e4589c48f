/*
 * Ends an interceptor chain by reflectively calling the given method on the fixed target object.
 */
package com.zalrizo.net.service.interceptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invoke the target method as the last interceptor in the chain, unwraps any InvocationTargetExceptions
 */
public class MethodInvokeInterceptorChain
    implements IServiceInterceptorChain<Method>
{
    private Object target;

    public MethodInvokeInterceptorChain(Object target)
    {
        this.target = target;
    }

    @Override
    public Object invoke(Method method, Object[] args, IServiceInterceptorChainContext context) throws Throwable
    {
        // Lets non-public methods be invoked; the flag stays set on the Method object.
        if (!method.isAccessible())
            method.setAccessible(true);
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException ite)
        {
            // Callers see the target method's own exception instead of the reflection wrapper.
            throw ite.getCause();
        }
    }
}
