package com.zalrizo.net.service.interceptor;

/**
 * The common service interceptor interface
 * @param <MI> the associated method info type
 */
public interface IServiceInterceptor<MI>
{
    /**
     * called to execute an interceptor.
     * @param methodInfo the associated method info
     * @param args the method arguments
     * @param chain the interceptor chain, can be used to call back into the next interceptor
     * @param context the chain context, to be passed through the chain
     * @return the invocation result
     * @throws Throwable
     */
    Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChain<MI> chain, IServiceInterceptorChainContext context) throws Throwable;
}
