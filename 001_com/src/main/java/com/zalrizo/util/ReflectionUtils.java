package com.zalrizo.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reflection helpers. Fields and methods are looked up in the class and then in its superclasses,
 * whatever their access, and are made accessible before they are returned.
 */
public final class ReflectionUtils
{
    private ReflectionUtils()
    {
    }

    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException
    {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }

    public static Object getFieldValue(Object target, String name) throws NoSuchFieldException, IllegalAccessException
    {
        // Looked up on the runtime class of the target, not on a declared type.
        return getField(target.getClass(), name).get(target);
    }

    public static void setFieldValue(Object target, String name, Object value) throws NoSuchFieldException, IllegalAccessException
    {
        getField(target.getClass(), name).set(target, value);
    }

    public static Method getMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) throws NoSuchMethodException
    {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            try
            {
                // Parameter types must match exactly; no widening or boxing is tried.
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e)
            {
                // try the superclass
            }
        }
        // Public methods declared only by an interface.
        Method method = clazz.getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Calls the named method on the target. An exception thrown by the method itself is rethrown
     * as it is, not wrapped.
     */
    public static Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object[] args) throws Exception
    {
        Method method = getMethod(target.getClass(), methodName, parameterTypes);
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            // Rethrown wrapped when the cause is null or a Throwable that is neither an Exception
            // nor an Error.
            throw e;
        }
    }

    /**
     * The value a method of the given return type gives by default: zero, false or null.
     */
    public static Object getDefaultReturnValue(Class<?> returnType)
    {
        // void and every reference type give null.
        if (!returnType.isPrimitive() || returnType == void.class)
            return null;
        if (returnType == boolean.class)
            return Boolean.FALSE;
        if (returnType == char.class)
            return Character.valueOf((char) 0);
        if (returnType == byte.class)
            return Byte.valueOf((byte) 0);
        if (returnType == short.class)
            return Short.valueOf((short) 0);
        if (returnType == int.class)
            return Integer.valueOf(0);
        if (returnType == long.class)
            return Long.valueOf(0L);
        if (returnType == float.class)
            return Float.valueOf(0f);
        // Only double is left here.
        return Double.valueOf(0d);
    }

    /**
     * The declared parameter names, or null when the class was compiled without them.
     */
    public static String[] getMethodParameterNames(Method method)
    {
        Parameter[] parameters = method.getParameters();
        String[] names = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            // All or nothing: one missing name gives null for the whole method. Names are present
            // only when the class was compiled with javac's -parameters option. A method without
            // parameters gives an empty array.
            if (!parameters[i].isNamePresent())
                return null;
            names[i] = parameters[i].getName();
        }
        return names;
    }

    /**
     * Every interface the class implements, directly or through its superclasses and
     * superinterfaces, each once.
     */
    public static Class<?>[] getAllImplementedInterfaces(Class<?> clazz)
    {
        // Keeps the order found: a class's own interfaces, each followed by its superinterfaces,
        // before those of its superclass.
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
            addInterfaces(c, result);
        return result.toArray(new Class<?>[result.size()]);
    }

    private static void addInterfaces(Class<?> clazz, Set<Class<?>> result)
    {
        for (Class<?> i : clazz.getInterfaces())
        {
            // An interface already seen is skipped along with its superinterfaces, so shared ones
            // are walked once.
            if (result.add(i))
                addInterfaces(i, result);
        }
    }

    /**
     * Defines the class in a new loader whose parent is the given loader, so the class sees every
     * type the given loader sees.
     */
    public static Class<?> defineClass(ClassLoader loader, byte[] classBytes)
    {
        // Each call uses a new loader, so the same bytes can be defined again, each time as a
        // distinct class.
        return new DefiningClassLoader(loader).define(classBytes);
    }

    private static class DefiningClassLoader extends ClassLoader
    {
        DefiningClassLoader(ClassLoader parent)
        {
            super(parent);
        }

        Class<?> define(byte[] classBytes)
        {
            // The null name lets the class name be read from the bytes.
            return defineClass(null, classBytes, 0, classBytes.length);
        }
    }
}
