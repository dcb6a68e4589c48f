package com.zalrizo.net.service.interceptor;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Common interface for the object interceptor chain
 */
@ThreadSafe
public interface IServiceInterceptorChain<MI>
{
    /**
     * called to execute the next interceptor in the chain.
     * @param methodInfo the associated method info
     * @param args the method arguments
     * @param context the chain context
     * @return the interceptor result.
     * @throws Throwable
     */
    Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChainContext context) throws Throwable;
}
