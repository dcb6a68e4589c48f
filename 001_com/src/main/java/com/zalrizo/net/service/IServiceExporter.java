/*
 * Configures an exporter with the service object, the interface it is exported as, and the
 * interceptors that wrap its calls.
 */
package com.zalrizo.net.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;

public interface IServiceExporter<MI> {
  void setService(Object service);
  void setServiceInterface(Class<?> serviceInterface);
  
  @SuppressWarnings("unchecked")
  void setInterceptors(IServiceInterceptor<? extends MI>... interceptors);
}
