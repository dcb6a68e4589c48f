/*
 * Builds one cglib FastClass for a type and hands it to each method info it creates, so all of
 * them share it.
 */
package com.zalrizo.net.service;

import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

import java.lang.reflect.Method;

import net.sf.cglib.reflect.FastClass;

//----------------------------------------------------------------------------

public class ServiceInwardMethodInfoProvider<MI extends IServiceInwardMethodInfo> implements IMethodInfoProvider<MI> {
  /**
   * Package-private so ServiceInwardMethodInfo can read it directly.
   */
  final FastClass fastClass_;

  public ServiceInwardMethodInfoProvider(Class type) {
    this.fastClass_ = FastClass.create(type);
  }

  @SuppressWarnings("unchecked")
  public MI getMethodInfo(Method method) {
    return (MI) new ServiceInwardMethodInfo(this, method);
  }
  
}
