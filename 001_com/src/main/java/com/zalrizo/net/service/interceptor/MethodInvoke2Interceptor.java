package com.zalrizo.net.service.interceptor;

import com.zalrizo.net.service.IServiceInwardMethodInfo;

/**
 * Specialized version which passes the last interceptor a normal MI instead of mi.getMethod()
 */
public class MethodInvoke2Interceptor<MI extends IServiceInwardMethodInfo>
    implements IServiceInterceptor<MI>
{
    private final Object target;

    public MethodInvoke2Interceptor(Object target)
    {
        this.target = target;
    }

    /**
     * Call the target method
     * @param methodInfo the associated method info
     * @param args the method arguments
     * @param chain the interceptor chain
     * @param context the chain context
     * @return the interceptor result.
     */
    @Override
    public Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChain<MI> chain, IServiceInterceptorChainContext context) throws Throwable
    {
        // This is the end of the chain: chain is ignored and the call is delegated to the method
        // info itself, so this interceptor must be placed last.
        return methodInfo.invoke(target, args);
    }
}
