package com.zalrizo.net.service.viewonly;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.service.AbstractMethodInfoProvider;
import com.zalrizo.util.IValueProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Throw an exception if viewonly mode is set and the method has the @ViewOnly annotation
 */
public class ViewOnlyInterceptor
    extends AbstractMethodInfoProvider<Boolean>
    implements IServiceInterceptor<Method>
{
    /**
     * The flag is static, so it is shared by every instance in the JVM. It is neither volatile nor
     * synchronized, so there is no guarantee another thread sees a change promptly.
     */
    private static boolean viewOnlyMode = false;
    private final IValueProvider<Method, Throwable> exceptionProvider;

    /**
     * Construct introspecting for the associated methods
     * @param serviceClass the class to introspect
     * @param exceptionProvider the exception provider to invoke based on the method if viewonly mode is set and the underlying method has the @ViewOnly annotation
     */
    public ViewOnlyInterceptor(Class serviceClass, IValueProvider<Method, Throwable> exceptionProvider)
    {
        // initialize runs before exceptionProvider is assigned. It introspects serviceClass and so
        // may call getMethodInfoImpl, which does not use the provider.
        initialize(serviceClass);
        this.exceptionProvider = exceptionProvider;
    }

    /**
     * Set the global view only mode for this interceptor.
     * @param viewOnlyMode true to enable viewonly mode
     */
    public static void setViewOnlyMode(boolean viewOnlyMode)
    {
        ViewOnlyInterceptor.viewOnlyMode = viewOnlyMode;
    }

    public static boolean getViewOnlyMode()
    {
        return viewOnlyMode;
    }

    @Override
    public Object invoke(Method method, Object[] args, IServiceInterceptorChain<Method> chain, IServiceInterceptorChainContext context) throws Throwable
    {
        if (viewOnlyMode)
        {
            // This is the cached result for the method. A method the provider does not know may
            // give null, which counts as not view-only.
            Boolean isViewOnlyMethod = getMethodInfo(method);
            if (isViewOnlyMethod != null && isViewOnlyMethod)
                throw exceptionProvider.getValue(method);
        }
        return chain.invoke(method, args, context);
    }

    @Override
    protected Boolean getMethodInfoImpl(Method method)
    {
        // Only the @ViewOnly annotation counts: anything returned by getAnnotations, including
        // inherited ones.
        return isViewOnlyMethod(method);
    }

    public static boolean isViewOnlyMethod(Method method)
    {
        for (Annotation annotation : method.getAnnotations())
            if (annotation instanceof ViewOnly)
                return true;
        return false;
    }
}
