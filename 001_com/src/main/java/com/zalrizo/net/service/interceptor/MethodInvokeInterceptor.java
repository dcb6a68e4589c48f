package com.zalrizo.net.service.interceptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invoke the target method as the last interceptor in the chain, unwraps any InvocationTargetExceptions
 */
public class MethodInvokeInterceptor
    implements IServiceInterceptor<Method>
{
    private Object target;

    public MethodInvokeInterceptor(Object target)
    {
        this.target = target;
    }

    /**
     * Call the target method
     * @param method the target method
     * @param args the method arguments
     * @param chain the interceptor chain
     * @param context the chain context
     * @return the interceptor result.
     */
    @Override
    public Object invoke(Method method, Object[] args, IServiceInterceptorChain chain, IServiceInterceptorChainContext context) throws Throwable
    {
        // Reflective access is forced so that non-public methods on the target can be called.
        if (!method.isAccessible())
            method.setAccessible(true);
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException ite)
        {
            // The target's own exception is rethrown rather than the reflection wrapper, so
            // callers see what the method threw.
            throw ite.getCause();
        }
    }
}
