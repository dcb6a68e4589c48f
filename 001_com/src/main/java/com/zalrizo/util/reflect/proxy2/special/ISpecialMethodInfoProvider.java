/*
 * Declares a boolean test on a reflected Method, named isSpecialMethod.
 */
package com.zalrizo.util.reflect.proxy2.special;

import java.lang.reflect.Method;

public interface ISpecialMethodInfoProvider
{
    public boolean isSpecialMethod( Method method );
}
