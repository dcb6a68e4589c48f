/*
 * Static helpers that build service call paths. They create interceptor chains that end in a call
 * on a target object and dynamic proxies backed by java.lang.reflect.Proxy or by Proxy2. They also
 * recover the terminal interceptor from an existing proxy. Both proxy builders pass a terminal
 * interceptor plus optional extra interceptors to their handler, which calls the terminal directly
 * when there are no extras and otherwise builds a chain through createServiceInterceptorChain. The
 * Method-based helpers pair with Proxy; the generic method-info ones pair with Proxy2 and a
 * provider.
 */
package com.zalrizo.net.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.MethodInvoke2Interceptor;
import com.zalrizo.net.service.interceptor.MethodInvoke2InterceptorChain;
import com.zalrizo.net.service.interceptor.MethodInvokeInterceptor;
import com.zalrizo.net.service.interceptor.MethodInvokeInterceptorChain;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChain;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;
import com.zalrizo.util.reflect.proxy2.Proxy2;
import com.zalrizo.util.reflect.proxy2.special.ISpecialMethodInfoProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

//----------------------------------------------------------------------------

@SuppressWarnings({"rawtypes", "unchecked"})
public class ServiceUtils {
  
  @SafeVarargs
  public static IServiceInterceptorChain<Method> createMethodInvokeServiceInterceptorChain(Object target, IServiceInterceptor<Method>... interceptors) {
    // No interceptors means a dedicated chain class that calls the target. Otherwise the given
    // interceptors are joined with a MethodInvokeInterceptor on the target.
    if (interceptors == null || interceptors.length == 0)
      return new MethodInvokeInterceptorChain(target);
    else
      return createServiceInterceptorChain(interceptors, new MethodInvokeInterceptor(target));
  }
  
  //----------------------------------------------------------------------------
  
  @SafeVarargs
  public static <MI extends IServiceInwardMethodInfo> IServiceInterceptorChain<MI> createMethodInvokeService2InterceptorChain(Object target, IServiceInterceptor<? extends MI>... interceptors) {
    // Same choice as above, for the method-info variant.
    if (interceptors == null || interceptors.length == 0)
      return new MethodInvoke2InterceptorChain<MI>(target);
    else
      return createServiceInterceptorChain(interceptors, new MethodInvoke2Interceptor<MI>(target));
  }

  //----------------------------------------------------------------------------
  
  @SuppressWarnings("all")
  public static <T> T createProxy(Class<T> serviceInterface, IServiceInterceptor interceptor, IServiceInterceptor... interceptors) {
    Class[] ifaces = new Class[1];
    ifaces[0] = serviceInterface;

    // The proxy lives in the interface's class loader and implements only that interface; null or
    // empty interceptors mean the handler calls interceptor directly.
    Object proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), ifaces, new ServiceInvocationHandler(interceptors, interceptor));

    // Checked cast; it cannot fail because the proxy implements serviceInterface.
    return serviceInterface.cast(proxy);
  }

  //----------------------------------------------------------------------------
  
  // can be used internally ONLY
  private static class ServiceMethodInfoProviderWrapper<MI> implements IMethodInfoProvider<MI>, ISpecialMethodInfoProvider {
    /**
     * The wrapped provider supplies all method infos unchanged.
     */
    private final IMethodInfoProvider<MI> provider;
    
    public ServiceMethodInfoProviderWrapper(IMethodInfoProvider<MI> provider) {
      this.provider = provider;
    }

    public MI getMethodInfo(Method method) {
      return provider.getMethodInfo(method);
    }

    /**
     * Methods declared on Object always count as special. Otherwise the wrapped provider decides,
     * but only if it implements ISpecialMethodInfoProvider itself; if not, the result is false.
     */
    public boolean isSpecialMethod(Method method) {
      return method.getDeclaringClass() == Object.class ||
             provider instanceof ISpecialMethodInfoProvider &&
             ((ISpecialMethodInfoProvider)provider).isSpecialMethod(method);
    }
    
  }
  
  //----------------------------------------------------------------------------
  
  @SafeVarargs
  public static <T, MI> T createProxy2(Class<T> serviceInterface, IMethodInfoProvider<MI> provider, IServiceInterceptor<MI> interceptor, IServiceInterceptor<? extends MI>... interceptors) throws Exception {
    // A null provider fails here before any proxy is built.
    if (provider == null)
      throw new NullPointerException();
    
    // Wrapping adds Object's own methods to whatever the given provider marks as special.
    ServiceMethodInfoProviderWrapper<MI> wrapper = new ServiceMethodInfoProviderWrapper<MI>(provider);
    
    Class[] ifaces = new Class[1];
    ifaces[0] = serviceInterface;

    Object proxy = Proxy2.newProxyInstance(serviceInterface.getClassLoader(), ifaces, new Service2InvocationHandler<MI>(interceptors, interceptor), wrapper);

    return serviceInterface.cast(proxy);
  }

  //----------------------------------------------------------------------------
  
  public static <MI> ServiceInterceptorChain<MI> createServiceInterceptorChain(IServiceInterceptor<? extends MI>[] interceptors, IServiceInterceptor<MI> interceptor) {
    // Callers must pass a non-empty array; this is checked only when assertions are enabled.
    assert interceptors != null && interceptors.length > 0;

    // The terminal interceptor is wrapped in a one-element array so it can be joined with the
    // given ones.
    IServiceInterceptor[] allInterceptors = UtilityFunctions.uniteArrays(interceptors, new IServiceInterceptor[] { interceptor }); 

    return new ServiceInterceptorChain<MI>(allInterceptors);
  }

  //----------------------------------------------------------------------------
  
  public static boolean isProxy(Object object) {
    // Throws NullPointerException for a null object.
    return Proxy.isProxyClass(object.getClass());
  }
  
  //----------------------------------------------------------------------------
  
  public static boolean isProxy2(Object object) {
    return Proxy2.isProxyClass(object.getClass());
  }

  //----------------------------------------------------------------------------
  
  public static IServiceInterceptor getInvocationHandler(Object object) {
    // Assumes the proxy came from createProxy; a Proxy with any other handler throws
    // ClassCastException here.
    ServiceInvocationHandler ih = (ServiceInvocationHandler) Proxy.getInvocationHandler(object);
    return ih.getInvocationHandlerInterceptor();
  }
  
  //----------------------------------------------------------------------------
  
  public static IServiceInterceptor getInvocationHandler2(Object object) {
    // Assumes the proxy came from createProxy2; a different handler type throws
    // ClassCastException.
    Service2InvocationHandler ih = (Service2InvocationHandler) Proxy2.getInvocationHandler(object);
    return ih.getInvocationHandlerInterceptor();
  }

  //----------------------------------------------------------------------------
  
}
