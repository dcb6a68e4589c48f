/*
 * Configures a proxy factory with the interface the proxy implements and the interceptors its
 * calls pass through.
 */
package com.zalrizo.net.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;

public interface IServiceProxyFactory<T, MI> {
  void setServiceInterface(Class<? extends T> serviceInterface);

  @SuppressWarnings("unchecked")
  void setInterceptors(IServiceInterceptor<? extends MI>... interceptors);
}
