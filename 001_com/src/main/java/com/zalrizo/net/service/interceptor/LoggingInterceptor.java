package com.zalrizo.net.service.interceptor;

import com.zalrizo.protocol.fast.service.AbstractMethodInfoProvider;
import com.zalrizo.protocol.fast.service.IFastServiceMethodInfo;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.util.ClassUtils;

/**
 * Interceptor that logs input and output parameters. The severity of logging is determined by the level that may be set after construction.
 */
public class LoggingInterceptor<MI extends IFastServiceMethodInfo>
    extends AbstractMethodInfoProvider<LoggingInterceptor.MethodInfo>
    implements IServiceInterceptor<MI>
{
    private final String name;
    private boolean logEnabled = false;
    private boolean verbose = false;

    /**
     * Construct
     * @param name name to be prefixed to all log messages
     * @param serviceClass the service class to introspect.
     */
    public LoggingInterceptor(String name, Class serviceClass)
    {
        this.name = name;
        initialize(serviceClass);
    }

    /**
     * Set the logging level
     * @param level the logging level. All levels higher than MIN will enable logging, higher than MED will be verbose.
     */
    public void setLevel(IDebugStringProvider.Level level)
    {
        logEnabled = level.getLevel() > IDebugStringProvider.Level.MIN.getLevel();
        verbose = level.getLevel() > IDebugStringProvider.Level.MED.getLevel();
    }

    /**
     * Log the input method parameters, call the interceptor chain and upon return log the the response
     * @param methodInfo the associated method info
     * @param args the method arguments
     * @param chain the interceptor chain
     * @param context the chain context
     * @return whatever the chain returned back to us
     * @throws Throwable
     */
    @Override
    public Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChain<MI> chain, IServiceInterceptorChainContext context) throws Throwable
    {
        if (logEnabled)
        {
            MethodInfo info = getMethodInfo(methodInfo.getMethod());
            int count = args != null ? args.length : 0;
            // Array size is the five fixed slots (name, ": ", method name, "(" and ")") plus four
            // slots per argument, minus one because the first argument has no ", " separator. For
            // example, 3 args give 5 + 12 - 1 = 16 slots and no args give exactly 5.
            Object[] writeArgs = new Object[5 + (4 * count) - (count > 0 ? 1 : 0)];
            int idx = 0;
            writeArgs[idx++] = name;
            writeArgs[idx++] = ": ";
            writeArgs[idx++] = methodInfo.getMethod().getName();
            writeArgs[idx++] = "(";

            // try parameter names if available
            String[] paramNames = info != null ? info.parameterNames : null;
            for (int i = 0; i < count; i++)
            {
                if (i > 0)
                    writeArgs[idx++] = ", ";
                // When parameter names are used, the array returned for the method is indexed by
                // argument position, so it is assumed to be at least as long as args.
                writeArgs[idx++] = paramNames != null ? paramNames[i] : "arg" + i;
                writeArgs[idx++] = " = ";
                writeArgs[idx++] = parameterToString(args[i]);
            }
            // idx is not incremented here, so the closing parenthesis lands in the last slot that
            // the size formula reserves.
            writeArgs[idx] = ")";

            GlobalSystem.getLogFacility().debug().write(writeArgs);
        }

        // The chain is called whether or not logging is enabled. If the chain throws, no result
        // line is written.
        Object result = chain.invoke(methodInfo, args, context);

        if (logEnabled)
        {
            Object[] writeArgs = new Object[5];

            int idx = 0;
            writeArgs[idx++] = name;
            writeArgs[idx++] = ": ";
            writeArgs[idx++] = methodInfo.getMethod().getName();
            writeArgs[idx++] = " received result: ";
            writeArgs[idx++] = parameterToString(result);

            GlobalSystem.getLogFacility().debug().write(writeArgs);
        }
        return result;
    }

    /**
     * Get a string representation of a parameter value
     * @param value the parameter
     * @return the string representation based on the current logging level.
     */
    protected String parameterToString(Object value)
    {
        if (value == null)
            return "null";
        Class valueClass = value.getClass();
        if (valueClass.isArray())
        {
            if (value instanceof Object[])
            {
                // In non-verbose mode an object array is shown only by its length, e.g. "3".
                if (!verbose)
                    return String.valueOf(((Object[]) value).length);
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                boolean first = true;
                for (Object o : (Object[]) value)
                {
                    if (first)
                        first = false;
                    else
                        sb.append(", ");
                    // Elements are formatted recursively, so nested arrays and element types
                    // follow the same rules.
                    sb.append(parameterToString(o));
                }
                sb.append("]");
                return sb.toString();
            }
            if (valueClass == byte[].class)
                return Arrays.toString((byte[]) value);
            if (valueClass == short[].class)
                return Arrays.toString((short[]) value);
            if (valueClass == int[].class)
                return Arrays.toString((int[]) value);
            if (valueClass == long[].class)
                return Arrays.toString((long[]) value);
            if (valueClass == char[].class)
                return Arrays.toString((char[]) value);
            if (valueClass == float[].class)
                return Arrays.toString((float[]) value);
            if (valueClass == double[].class)
                return Arrays.toString((double[]) value);
            if (valueClass == boolean[].class)
                return Arrays.toString((boolean[]) value);
            // An array that matches no branch (not an Object[] and no known primitive type) is
            // reported as an error and then drops through to the non-array checks below.
            GlobalSystem.getLogFacility().error().write("Unsupported class " + valueClass);
        }
        if (valueClass == String.class)
            return "\"" + value + "\"";
        // Primitive wrappers are always printed by value, even when not verbose, so numbers and
        // booleans stay readable at the lower level.
        if (ClassUtils.isPrimitiveOrWrapper(valueClass))
            return value.toString();
        // Any other object is printed by its simple class name unless verbose, which avoids
        // calling toString on arbitrary types.
        if (!verbose)
            return valueClass.getSimpleName();
        return value.toString();
    }

    @Override
    protected MethodInfo getMethodInfoImpl(Method method)
    {
        return new MethodInfo(method);
    }

    public static class MethodInfo
    {
        private final String[] parameterNames;

        public MethodInfo(Method method)
        {
            // Parameter names are resolved once per method and cached by the provider. A null
            // result makes invoke fall back to the names "arg0", "arg1" and so on.
            this.parameterNames = ReflectionUtils.getMethodParameterNames(method);
        }
    }
}
