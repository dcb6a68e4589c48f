package com.zalrizo.net.service.interceptor;

import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * The invocation chain context that is used to propagate information through the interceptor chain.
 * Note that because it carries the state of the current invocation, it will be different between concurrent calls and therefore not thread-safe.
 */
@NotThreadSafe
public interface IServiceInterceptorChainContext
{
    /**
     * Get an attribute map, used to propagate information between different interceptors
     * @return a non-null attributes map.
     */
    Map<String, Object> getAttributes();

    /**
     * Get the index of the next interceptor to execute in the chain
     * @return the index
     */
    int getNextInterceptorIndex();
}
