/*
 * java.lang.reflect.Proxy handler for service proxies. It answers toString, equals and hashCode
 * itself by proxy identity. Other calls go to a terminal interceptor, directly or through a chain
 * when extra interceptors exist.
 */
package com.zalrizo.net.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChainContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ServiceInvocationHandler implements InvocationHandler {
  private boolean                        hasInterceptors;
  private IServiceInterceptor            interceptor;
  private ServiceInterceptorChain        interceptorChain;

  //----------------------------------------------------------------------------
  
  @SuppressWarnings({"rawtypes", "unchecked"})
  public ServiceInvocationHandler(IServiceInterceptor[] interceptors, IServiceInterceptor interceptor) {
    hasInterceptors = interceptors != null && interceptors.length > 0;
    this.interceptor = interceptor;

    if (hasInterceptors) {
      interceptorChain = ServiceUtils.createServiceInterceptorChain(interceptors, this.interceptor);
    }
  }

  //----------------------------------------------------------------------------
  
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Matched by name and argument count only, so an interface method with one of these names and
    // a matching arity is also answered here and never reaches an interceptor. Proxy passes null
    // args for no-argument methods, hence the null checks.
    if (method.getName().equals("toString") && (args == null || args.length == 0))
      return proxy.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(proxy));
    else
    if (method.getName().equals("equals") && args != null && args.length == 1)
      return proxy == args[0];
    else
    if (method.getName().equals("hashCode") && (args == null || args.length == 0))
      return System.identityHashCode(proxy);

    // Without extra interceptors, the terminal interceptor gets null for its last two arguments.
    if (!hasInterceptors) {
      return interceptor.invoke(method, args, null, null);
    }
    else {
      return interceptorChain.invoke(method, args, new ServiceInterceptorChainContext());
    }
  }

  //----------------------------------------------------------------------------
  
  @SuppressWarnings("rawtypes")
  public IServiceInterceptor getInvocationHandlerInterceptor() {
    return interceptor;
  }

}
