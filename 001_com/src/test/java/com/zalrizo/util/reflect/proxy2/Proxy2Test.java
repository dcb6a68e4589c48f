/*
 * Builds proxies with Proxy2.newProxyInstance from a null class loader, the interfaces to
 * implement, an invocation handler and a provider. The provider maps each called Method to the
 * info handed to the handler, and here returns it unchanged.
 */
package com.zalrizo.util.reflect.proxy2;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A proxy passes byte arguments to its handler and returns its byte result.
 */
public class Proxy2Test {

    public interface Doubler {
        byte twice(byte value);
    }

    public interface Repeater {
        byte twice(byte value);
    }

    @Test
    public void proxiesByteArgumentsAndResults() throws Exception {
        Doubler proxy = (Doubler) Proxy2.newProxyInstance(null, new Class[] {Doubler.class},
                new IInvocationHandler<Method>() {
                    public Object invoke(Object target, Method method, Object[] arguments) {
                        // The argument arrives boxed as a Byte, and the product is cast back to
                        // byte for the primitive return, so 21 yields 42.
                        return (byte) (2 * (Byte) arguments[0]);
                    }
                },
                new IMethodInfoProvider<Method>() {
                    public Method getMethodInfo(Method method) {
                        return method;
                    }
                });
        // Both sides widen to long before comparison, so the byte 42 equals the int 42.
        assertEquals(42, proxy.twice((byte) 21));
    }

    @Test
    public void sameMethodsOfAnotherInterfaceGetTheirOwnProxyClass() throws Exception {
        IMethodInfoProvider<Method> provider = new IMethodInfoProvider<Method>() {
            public Method getMethodInfo(Method method) {
                return method;
            }
        };
        IInvocationHandler<Method> handler = new IInvocationHandler<Method>() {
            public Object invoke(Object target, Method method, Object[] arguments) {
                return arguments[0];
            }
        };
        // The Doubler proxy is made first and dropped, so any class cached for it exists before
        // Repeater is requested. A proxy built from Doubler's class would fail the Repeater cast
        // on the next line.
        Proxy2.newProxyInstance(null, new Class[] {Doubler.class}, handler, provider);
        Repeater proxy = (Repeater) Proxy2.newProxyInstance(null, new Class[] {Repeater.class}, handler, provider);
        // The handler echoes its argument, so 7 returns as 7.
        assertEquals(7, proxy.twice((byte) 7));
    }
}
