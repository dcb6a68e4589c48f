/*
 * Invokes one method through a cglib FastClass index resolved once at construction, so calls skip
 * the per-call method lookup. It rethrows the exception the target itself threw.
 */
package com.zalrizo.net.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.reflect.FastClass;

//----------------------------------------------------------------------------

public class ServiceInwardMethodInfo implements IServiceInwardMethodInfo {
  private final FastClass fastClass;
  private final int       methodIndex;

  //----------------------------------------------------------------------------
  
  public ServiceInwardMethodInfo(ServiceInwardMethodInfoProvider provider, Method method) {
    fastClass = provider.fastClass_;

    // Resolved by name and parameter types, so overloads map to distinct indexes.
    methodIndex = fastClass.getIndex(method.getName(), method.getParameterTypes());
  }

  //----------------------------------------------------------------------------
  
  public Object invoke(Object object, Object[] args) throws Throwable {
    try {
      return fastClass.invoke(methodIndex, object, args);
    }
    catch (InvocationTargetException ex) {
      // Unwraps so callers see the exception the method threw, not the reflection wrapper.
      throw ex.getCause();
    }
  }
}
