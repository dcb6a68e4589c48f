/*
 * Wraps a Properties in a dynamic proxy whose handler prepends a fixed prefix to the name argument
 * of get, is and set calls before forwarding them. Names starting with "!" pass through
 * unprefixed; a PropertiesImpl delegate then strips the "!" in getString. Proxies can nest and
 * their prefixes accumulate: with an inner prefix "a." and an outer prefix "b.", getString("x")
 * reads "a.b.x".
 */
package com.zalrizo.properties;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Proxy over properties that prefixes every property name with a fixed prefix,
 * unless the name starts with "!".
 */
public class SubProperties implements InvocationHandler {
    
    private final Properties delegate;
    private final String prefix;
    
    /**
     * Returns a dynamic proxy, so methods declared on Properties and the Object methods equals,
     * hashCode and toString are routed through invoke.
     */
    public static Properties create(Properties props, String prefix) {
        return (Properties) Proxy.newProxyInstance(
                Properties.class.getClassLoader(),
                new Class<?>[]{Properties.class},
                new SubProperties(props, prefix));
    }
    
    private SubProperties(Properties delegate, String prefix) {
        this.delegate = delegate;
        this.prefix = prefix;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Methods routed here are those whose names start with get or is, plus set. Other
        // interface methods, such as reload, reach the exception at the end.
        if (method.getName().startsWith("get")
                || method.getName().startsWith("is")
                || "set".equals(method.getName())) {
            if (args.length >= 1) {
                String name = (String) args[0];
                if (name != null && !name.startsWith("!")) {
                    name = prefix + name;
                }
                // The caller's argument array is changed in place. Only the first argument is
                // prefixed, so a default value is passed on unchanged.
                args[0] = name;
            }
            try {
                return method.invoke(delegate, args);
            } catch (Exception e) {
                // Unwrapping the reflective wrapper lets callers catch the delegate's own
                // NoParamException or BadParamValueException.
                if (e.getCause() != null) {
                    throw e.getCause();
                }
                throw e;
            }
        }
        // Equality and hash code use the proxy's identity, and toString shows the prefix.
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(method.getName())) {
                return proxy == args[0];
            }
            if ("hashCode".equals(method.getName())) {
                return System.identityHashCode(proxy);
            }
            return "SubProperties[" + prefix + "]";
        }
        throw new UnsupportedOperationException();
    }
}
