/*
 * Builds placeholder dispatchers: createInstanceFor returns a dynamic proxy that implements
 * IELTDispatcher and the IDummyMarker interface, and isDummyDispatcher tests for that interface.
 */
package com.zalrizo.eltrader.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

abstract class ELTDummyDispatcher implements IELTDispatcher {
    /**
     * Has no methods; it serves only the instanceof test.
     */
    public interface IDummyMarker {}

    //-------------------------- isDummyDispatcher() ----------------------------------------------------------------//

    public static boolean isDummyDispatcher(IELTDispatcher dispatcher) {
        return dispatcher instanceof IDummyMarker;
    }

    //-------------------------- createInstanceFor() ----------------------------------------------------------------//

    protected static IELTDispatcher createInstanceFor(final ELTConnectionName name) {
        return (IELTDispatcher) Proxy.newProxyInstance(IELTDispatcher.class.getClassLoader(), new Class[] { IELTDispatcher.class, IDummyMarker.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only a no-argument getConnectionName returns the name; every other call
                        // returns null, and for a method with a primitive return type that makes
                        // the proxy throw NullPointerException.
                        return method.getName().equals("getConnectionName") && (method.getParameterTypes().length == 0) ? name : null;
                    }
                });
    }
}
