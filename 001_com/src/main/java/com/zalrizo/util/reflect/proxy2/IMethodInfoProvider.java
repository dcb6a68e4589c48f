package com.zalrizo.util.reflect.proxy2;

import java.lang.reflect.Method;

/**
 * Интерфейс, предназначенный для преобразования java.reflect.Method  в класс, определяемый  
 * конкретной реализацией InvocationHandler.
 */
public interface IMethodInfoProvider <I>{
    /**
     * Called once per non-special method from each generated proxy constructor; the result is
     * stored in a per-instance field and passed back to the handler on every call.
     */
    public I getMethodInfo(Method method);
    
}
