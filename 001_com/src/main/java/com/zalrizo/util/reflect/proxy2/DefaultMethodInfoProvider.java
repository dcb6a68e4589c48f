/*
 * Returns each reflected Method unchanged, so handlers receive the Method itself as method info.
 */
package com.zalrizo.util.reflect.proxy2;

import java.lang.reflect.Method;

public class DefaultMethodInfoProvider implements IMethodInfoProvider<Method> {
    @Override
    public Method getMethodInfo(Method method) {
        return method;
    }
}
