package com.zalrizo.net.service.interceptor;

import com.zalrizo.util.GlobalSystem;

import java.lang.reflect.Method;

/**
 * Investigate the time it takes to call the indicated method
 */
public class TimingInterceptor
    implements IServiceInterceptor<Method>
{
    /**
     * Debug log the time it takes the remainder of the chain (and method) to execute
     * @param method the target method
     * @param args the method arguments
     * @param chain the interceptor chain
     * @param context the chain context
     * @return the interceptor result.
     * @throws Throwable
     */
    @Override
    public Object invoke(Method method, Object[] args, IServiceInterceptorChain chain, IServiceInterceptorChainContext context) throws Throwable
    {
        // nanoTime is used because it measures elapsed time and is not affected by wall-clock
        // changes.
        long t = System.nanoTime();
        try
        {
            return chain.invoke(method, args, context);
        }
        finally
        {
            // Being in finally, the time is logged even when the rest of the chain throws. It
            // covers every interceptor after this one as well as the target call.
            GlobalSystem.getLogFacility().debug().write("Timing Interceptor: Method " + method.getName() + " was executed by " + (System.nanoTime() - t) + "ns");
        }
    }
}
