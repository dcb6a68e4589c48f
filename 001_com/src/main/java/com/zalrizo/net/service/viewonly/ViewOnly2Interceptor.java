package com.zalrizo.net.service.viewonly;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.util.IValueProvider;

/**
 * Throw an exception if viewonly mode is set and the associated MI indicates that this should be viewonly
 */
public class ViewOnly2Interceptor<MI extends IViewOnlyMethodInfo>
    implements IServiceInterceptor<MI>
{
    private final IValueProvider<MI, Throwable> exceptionProvider;

    /**
     * Construct
     * @param exceptionProvider the exception provider to invoke if viewonly mode is set and the mi indicates this
     */
    public ViewOnly2Interceptor(IValueProvider<MI, Throwable> exceptionProvider)
    {
        this.exceptionProvider = exceptionProvider;
    }

    @Override
    public Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChain<MI> chain, IServiceInterceptorChainContext context) throws Throwable
    {
        // The mode is the static global flag held in ViewOnlyInterceptor, so both interceptor
        // kinds switch together. The check on the method info runs only when the mode is on.
        if (ViewOnlyInterceptor.getViewOnlyMode() && methodInfo.isViewOnly())
            throw exceptionProvider.getValue(methodInfo);
        return chain.invoke(methodInfo, args, context);
    }
}
