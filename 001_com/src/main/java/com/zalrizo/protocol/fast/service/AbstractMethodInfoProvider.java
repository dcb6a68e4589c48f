/*
 * Builds and caches per-method metadata for an interface, with subclasses supplying how one
 * method's info is made. initialize stores each public method's info under a key that matches by
 * name and exact parameter types. getMethodInfo resolves any Method with that signature through
 * the key and remembers the answer per Method object.
 */
package com.zalrizo.protocol.fast.service;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 方法信息提供者抽象实现.
 */
@Deprecated
public abstract class AbstractMethodInfoProvider<Info>
{
    /**
     * Info objects implementing this receive the Method they were built from before being stored.
     */
    public static interface IMethodAware
    {
        public void setMethod(Method method);
    }

    /**
     * Identity-keyed, so each distinct Method object gets its own entry, filled lazily by
     * getMethodInfo.
     */
    private final Map<Method, Info> methodInfoCache = new IdentityHashMap<Method, Info>();
    
    /**
     * Insertion-ordered, so iteration follows the sort done in initialize; a later put with an
     * equal key replaces the value but keeps the first position.
     */
    protected final Map<MethodKey, Info> methodKeyToInfoMap_ = new LinkedHashMap<MethodKey, Info>();

    /**
     * 执行实际的初始化工作.
     *
     * @param clazz
     *            声明该方法的接口
     */
    public void initialize(Class clazz)
    {
        Method[] methods = clazz.getMethods();

        // Sorting makes the registration order independent of the order reflection returns methods
        // in.
        Arrays.sort(methods, new MethodComparator());

        for (Method method : methods)
        {
            saveMethodInfo(method);
        }
    }

    protected Info saveMethodInfo(Method method)
    {
        Info methodInfo = getMethodInfoImpl(method);
        if (methodInfo instanceof IMethodAware)
        {
            ((IMethodAware)methodInfo).setMethod(method);
        }
        
        methodKeyToInfoMap_.put(new MethodKey(method), methodInfo);
        return methodInfo;
    }

    protected abstract Info getMethodInfoImpl(Method method);
    
    public synchronized Info getMethodInfo(Method method)
    {
        Info methodInfo = methodInfoCache.get(method);
        if (methodInfo != null)
        {
            return methodInfo;
        }

        // A miss caches null, which the check above treats as absent, so it is looked up again on
        // the next call.
        methodInfo = methodKeyToInfoMap_.get(new MethodKey(method));
        methodInfoCache.put(method, methodInfo);
        return methodInfo;
    }

    /**
     * Returns the same-signature method from the declaring class's single direct superinterface,
     * or the method itself when there is none or it is not found.
     */
    public static Method getSuperMethod(Method method)
    {
        Method result = method;
        Class clazz = method.getDeclaringClass();
        if (clazz.getInterfaces().length == 1) // 如果扩展了多个接口,就无法确定应该使用哪一个作为注解
        {
            try
            {
                result =
                    clazz.getInterfaces()[0].getMethod(method.getName(), method.getParameterTypes());
            }
            catch (NoSuchMethodException ex)
            {
                // 找不到时沿用原方法
            }
        }
        return result;
    }

    private static class MethodKey
    {
        private Method method;

        private MethodKey(Method method)
        {
            this.method = method;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }

            MethodKey info = (MethodKey)obj;
            Method m = info.method;
            // Only name and exact parameter types count; the declaring class and return type are
            // ignored, so an implementation method matches its interface declaration.
            if (!this.method.getName().equals(m.getName()))
            {
                return false;
            }

            Class[] tp0 = this.method.getParameterTypes();
            Class[] tp1 = m.getParameterTypes();
            if (tp0.length != tp1.length)
            {
                return false;
            }
            for (int i = 0; i < tp0.length; ++i)
            {
                if (tp0[i] != tp1[i])
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            // Hashes on the name alone, consistent with equals; overloads share a bucket and are
            // told apart by the parameter check.
            return method.getName().hashCode();
        }
    }

    /**
     * 方法名比较器.
     */
    private static class MethodComparator implements Comparator<Method>
    {
        /**
         * Orders by name, then parameter count, then parameter type names pairwise; e.g. foo(int)
         * sorts before foo(long), and both sort before foo(int,int).
         */
        public int compare(Method method1, Method method2)
        {
            int result = method1.getName().compareTo(method2.getName());
            if (result != 0)
                return result;
            Class[] typeList1 = method1.getParameterTypes();
            Class[] typeList2 = method2.getParameterTypes();
            result = typeList1.length - typeList2.length;
            if (result != 0)
                return result;
            for (int i = 0; i < typeList1.length; ++i)
            {
                result = typeList1[i].getName().compareTo(typeList2[i].getName());
                if (result != 0)
                    return result;
            }
            return 0;
        }
    }

}
