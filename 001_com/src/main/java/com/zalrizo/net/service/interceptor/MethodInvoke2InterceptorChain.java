package com.zalrizo.net.service.interceptor;

import com.zalrizo.net.service.IServiceInwardMethodInfo;

/**
 * Specialized version which passes the last interceptor a normal MI instead of mi.getMethod()
 */
public class MethodInvoke2InterceptorChain<MI extends IServiceInwardMethodInfo>
    implements IServiceInterceptorChain<MI>
{
    private final Object target;

    public MethodInvoke2InterceptorChain(Object target)
    {
        this.target = target;
    }

    @Override
    public Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChainContext context) throws Throwable
    {
        // This is the terminal chain and does not consult the context index. Invocation and
        // exception handling are left to the method info.
        return methodInfo.invoke(target, args);
    }
}
