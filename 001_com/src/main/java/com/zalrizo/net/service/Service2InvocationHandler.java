/*
 * Invocation handler for Proxy2 proxies. It supplies equals, hashCode and toString based on the
 * proxy's identity. Other calls go to a terminal interceptor, either directly or through a chain
 * when extra interceptors were given.
 */
package com.zalrizo.net.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChainContext;
import com.zalrizo.util.reflect.proxy2.IInvocationHandler;

public class Service2InvocationHandler<MI> implements IInvocationHandler<MI> {
  private boolean                         hasInterceptors;
  private IServiceInterceptor<MI>         interceptor;
  private ServiceInterceptorChain<MI>     interceptorChain;

  //----------------------------------------------------------------------------
  
  public Service2InvocationHandler(IServiceInterceptor<? extends MI>[] interceptors, IServiceInterceptor<MI> interceptor) {
    // A null or empty array means no chain, so invoke calls the terminal interceptor directly with
    // null as its last two arguments.
    hasInterceptors = interceptors != null && interceptors.length > 0;
    this.interceptor = interceptor;

    if (hasInterceptors) {
      // The chain joins the given interceptors with the terminal one through ServiceUtils.
      interceptorChain = ServiceUtils.createServiceInterceptorChain(interceptors, this.interceptor);
    }
  }

  //----------------------------------------------------------------------------
  
  public boolean equals(Object proxy, Object obj) {
    return proxy == obj;
  }

  //----------------------------------------------------------------------------
  
  public int hashCode(Object proxy) {
    return System.identityHashCode(proxy);
  }

  //----------------------------------------------------------------------------
  
  public String toString(Object proxy) {
    // Same shape as Object.toString: class name, '@', then the identity hash in hex.
    return proxy.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(proxy));
  }

  //----------------------------------------------------------------------------
  
  public Object invoke(Object proxy, MI method, Object[] args) throws Throwable {
    if (!hasInterceptors) {
      return interceptor.invoke(method, args, null, null);
    }
    else {
      // Each call gets its own new context object.
      return interceptorChain.invoke(method, args, new ServiceInterceptorChainContext());
    }
  }

  //----------------------------------------------------------------------------
  
  @SuppressWarnings("rawtypes")
  public IServiceInterceptor getInvocationHandlerInterceptor() {
    // Returns the terminal interceptor whether or not a chain exists;
    // ServiceUtils.getInvocationHandler2 reads it through this.
    return interceptor;
  }
}
