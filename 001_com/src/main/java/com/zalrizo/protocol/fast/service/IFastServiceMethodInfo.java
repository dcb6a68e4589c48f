package com.zalrizo.protocol.fast.service;

import java.lang.reflect.Method;

/**
 * Shared by both inward and outward method descriptions.
 */
public interface IFastServiceMethodInfo {

    /**
     * @return method that represents current method info (should not be used to invoke methods)
     * @deprecated
     */
    @Deprecated
    Method getMethod();
}
