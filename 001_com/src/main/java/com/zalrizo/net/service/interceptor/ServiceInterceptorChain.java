package com.zalrizo.net.service.interceptor;

import javax.annotation.concurrent.ThreadSafe;

/**
 * The common object interceptor chain
 */
@ThreadSafe
public class ServiceInterceptorChain<MI>
    implements IServiceInterceptorChain<MI>
{
    /**
     * The caller's varargs array is stored as is, so changing it afterwards changes the chain.
     * Sharing is thread-safe only because all per-call state lives in the context.
     */
    private IServiceInterceptor<MI>[] interceptors;

    /**
     * Construct
     * @param interceptors the interceptors in the order in which they should be executed in the chain.
     */
    @SafeVarargs
    public ServiceInterceptorChain(IServiceInterceptor<MI>... interceptors)
    {
        this.interceptors = interceptors;
    }

    /**
     * Invoke the next interceptor
     * @param methodInfo the associated method info
     * @param args the method arguments
     * @param context the chain context
     * @return the interceptor result.
     * @throws Throwable
     */
    @Override
    public Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChainContext context) throws Throwable
    {
        // Each call advances the context's index, so every interceptor that calls chain.invoke
        // moves to the next one. The last interceptor must not call on, or the index runs past the
        // end and throws ArrayIndexOutOfBoundsException.
        return interceptors[context.getNextInterceptorIndex()].invoke(methodInfo, args, this, context);
    }
}
