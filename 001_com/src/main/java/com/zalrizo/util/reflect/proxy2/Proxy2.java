/*
 * Builds proxy objects for a set of interfaces whose calls are routed to an IInvocationHandler,
 * generating one bytecode class per distinct request. newProxyInstance collects the interface
 * methods plus Object's toString, hashCode and equals, and classifies each as default, delegate or
 * special through the provider. That list, with the loader, the interfaces and the handler class,
 * forms a cache key. On a miss Proxy2Generator emits the class and its (IMethodInfoProvider,
 * IInvocationHandler) constructor is cached; every call then builds a fresh instance with that
 * constructor. The cache and the class counter are static state that newProxyInstance updates
 * while holding the class lock.
 */
package com.zalrizo.util.reflect.proxy2;

import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.reflect.proxy2.delegate.IDelegateMethodInfoProvider;
import com.zalrizo.util.reflect.proxy2.special.ISpecialMethodInfoProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Proxy2 {

    /**
     * Chooses how a generated method body is built: Default goes through the handler's invoke,
     * Delegate calls the same method on an object the handler supplies, and Special calls a
     * same-named method on the concrete handler class.
     */
    enum MethodType {
        Default,
        Delegate,
        Special
    }

    /**
     * Pairs a method with its type; the generator reads both to name the method's info field and
     * to choose its body.
     */
    static class MethodInformation {
    	

    	private Method method ;
        private MethodType type;
        
        public MethodInformation(Method method, MethodType type) {
            this.method = method;
            this.type = type;
        }
        
        public MethodType getType() {
            return type;
        }

        public Method getMethod() {
            return method;
        }
        
        /**
         * Equality ignores declaring class, return type and method type, so the first method seen
         * for a signature wins in the set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MethodInformation that = (MethodInformation) o;
            return method.getName().equals(that.method.getName()) &&
                    Arrays.equals(method.getParameterTypes(), that.method.getParameterTypes());
        }

        @Override
        public int hashCode() {
            // Consistent with equals: it is built only from the name and the parameter types, so
            // signatures that are equal there also hash alike.
            return method.getName().hashCode() + 37* Objects.hash((Object[])method.getParameterTypes());
        }
    }
    
    private static final String classNamePrefix = "$Proxy2_";

    /**
     * Keyed by the class loader, the interface list, the handler class (the generated code casts to
     * it for special methods) and each method with its type, so a generated class is reused only
     * for the same request.
     */
    private static final Map<List<Object>,Constructor> constructorCache =
            new HashMap<List<Object>, Constructor>();
    
    /**
     * Numbers the generated class names ($Proxy2_0, $Proxy2_1, ...). clearCache does not reset it,
     * so a class generated after clearing never reuses an earlier name.
     */
    private static int classCounter = 0;

    /**
     * @param loader   -  ClassLoader
     * @param interfaces  -  Classes for implementation.
     * @param invocationHandler  -  Invocation handler
     * @param methodInfoProvider   -  Method info provider.
     * @return Proxy to interfaces with invocation handler.
     */
    @SuppressWarnings("unchecked")
	public synchronized static <I> Object newProxyInstance(
            ClassLoader loader, Class[] interfaces, IInvocationHandler<I> invocationHandler, IMethodInfoProvider<I> methodInfoProvider) 
    		throws Exception {
        // A null handler or provider is rejected here; a null loader falls back to the loader of
        // Proxy2.
        if(invocationHandler==null) throw new NullPointerException();
        if(methodInfoProvider==null) throw new NullPointerException();
        if(loader == null) loader = Proxy2.class.getClassLoader();

        Collection<MethodInformation> methods = createMethodsList(interfaces, methodInfoProvider);
        // Interface order is part of the key, so the same interfaces in another order give a
        // separate class. The method types also enter the key, so the same handler class with a
        // provider that classifies methods differently gets its own class.
        List<Object> key = new ArrayList<Object>(Arrays.asList(loader, Arrays.asList(interfaces), invocationHandler.getClass()));
        for(MethodInformation information : methods) {
            key.add(information.getMethod());
            key.add(information.getType());
        }

        Constructor constructor = constructorCache.get(key);
        if(constructor==null) {
            String className = classNamePrefix +(classCounter++);

            byte classBytes[] = Proxy2Generator.
                    generateProxyClass(className, interfaces, methods, invocationHandler.getClass());
            Class clazz = ReflectionUtils.defineClass(loader, classBytes);

            // Matches the constructor the generator emits: argument slot 1 is the provider, slot 2
            // the handler.
            constructor = clazz.getConstructor(new Class[]{IMethodInfoProvider.class,IInvocationHandler.class});
            constructorCache.put(key, constructor);
        }

        // Even when the class comes from the cache, the constructor calls the provider once per
        // non-special method for every new instance; anything it throws reaches the caller wrapped
        // in InvocationTargetException.
        return constructor.newInstance(new Object[]{methodInfoProvider, invocationHandler});
    }
    
    /**
     * Interfaces are walked in the given order before Object's three methods are appended, so an
     * interface that redeclares toString, hashCode or equals keeps its own Method. A null
     * interfaces array fails with NullPointerException.
     */
    public static <I> Collection<MethodInformation> createMethodsList(
            Class[] interfaces, IMethodInfoProvider<I> provider) throws NoSuchMethodException {
        List<Method> methodsList = new ArrayList<Method>();
        for (Class clazz : interfaces) {
            Collections.addAll(methodsList, clazz.getMethods());
        }
        Collections.addAll(methodsList, Object.class.getMethod("toString"));
        Collections.addAll(methodsList, Object.class.getMethod("hashCode"));
        Collections.addAll(methodsList, Object.class.getMethod("equals", Object.class));

        Set<MethodInformation> methods = new LinkedHashSet<MethodInformation>(methodsList.size());
        for(Method m: methodsList) {
            // The type is computed for every method, including duplicates that the set then drops.
            MethodInformation information = new MethodInformation(m, determineMethodType(provider, m));
            if(!methods.contains(information))
                methods.add(information);
        }
        return methods;        
    }

    public static void clearCache() {
        constructorCache.clear();
    }

    public static boolean isProxyClass(Class clazz) {
        // True for any class implementing IProxy2, not only for generated ones.
        return IProxy2.class.isAssignableFrom(clazz);
    }
    
    public static IInvocationHandler getInvocationHandler(Object proxy) {
    	// Throws ClassCastException when the object does not implement IProxy2.
    	return ((IProxy2)proxy).getInvocationHandler();
    }
    
    /**
     * Delegate is tested first, so a method a provider marks as both delegate and special becomes
     * Delegate; a provider implementing neither interface yields Default for every method.
     */
    private static MethodType determineMethodType(IMethodInfoProvider<?> provider, Method m) {
        MethodType type;
        if(provider instanceof IDelegateMethodInfoProvider 
                           && ((IDelegateMethodInfoProvider)provider).isDelegateMethod(m)) {
            type = MethodType.Delegate;
        } else if(provider instanceof ISpecialMethodInfoProvider 
                           && ((ISpecialMethodInfoProvider)provider).isSpecialMethod(m)) {
            type = MethodType.Special;
        } else {
            type = MethodType.Default;
        }
        return type;
    }
}
