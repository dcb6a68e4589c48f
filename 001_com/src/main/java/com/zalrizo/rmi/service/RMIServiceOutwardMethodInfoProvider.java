/*
 * Creates a new RMIServiceOutwardMethodInfo on every call. The cast to MI is unchecked, so callers
 * must choose an MI that this object fits.
 */
package com.zalrizo.rmi.service;

import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

import java.lang.reflect.Method;

public class RMIServiceOutwardMethodInfoProvider<MI extends IRMIServiceOutwardMethodInfo> implements IMethodInfoProvider<MI>
{
   public MI getMethodInfo(Method method)
   {
      return (MI) new RMIServiceOutwardMethodInfo(method);
   }
}
