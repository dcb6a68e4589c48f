/*
 * Holds one reflected method and caches its numeric id, looked up from the IRMIMethodsInformation
 * passed in most recently. The id is looked up again only when a different instance is passed.
 */
package com.zalrizo.rmi.service;

import com.zalrizo.rmi.IRMIMethodsInformation;

import java.lang.reflect.Method;

public class RMIServiceOutwardMethodInfo implements IRMIServiceOutwardMethodInfo
{
   private final Method method;

   public RMIServiceOutwardMethodInfo(Method method)
   {
      this.method = method;
   }

   private IRMIMethodsInformation methodsInformation = null;
   private int methodId = Integer.MIN_VALUE;

   ///////////////////////////////////////////////////////////////////////////////////
   // IRMIServiceOutwardMethodInfo implementation
   ///////////////////////////////////////////////////////////////////////////////////

   public int getMethodId(IRMIMethodsInformation methodsInformation)
   {
      // This is an identity comparison, so an equal but distinct instance still causes a new
      // lookup. Passing null before any lookup returns Integer.MIN_VALUE.
      if (methodsInformation != this.methodsInformation)
      {
         methodId = methodsInformation.getMethodId(method);
         this.methodsInformation = methodsInformation;
      }
      return methodId;
   }
}
