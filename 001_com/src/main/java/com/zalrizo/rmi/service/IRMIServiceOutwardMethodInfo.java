/*
 * Gives a method's numeric id as found in a supplied methods-information table.
 */
package com.zalrizo.rmi.service;

import com.zalrizo.rmi.IRMIMethodsInformation;

public interface IRMIServiceOutwardMethodInfo
{
   public int getMethodId(IRMIMethodsInformation methodsInformation);
}
