package com.zalrizo.protocol.fast.service;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A method invocation object holds a method and its arguments.
 * 
 * @param <MI>
 *            The method information object type.
 * 
 */
public class FastServiceMethodInvocation<MI extends IFastServiceInwardMethodInfo>
{

    /**
     * The method information.
     */
    private MI methodInfo_;

    /**
     * The arguments.
     */
    private Object[] arguments_;

    /**
     * The attributes.
     */
    private Map<String, Object> attributes_;

    /**
     * Create a method invocation object.
     * 
     * @param methodInfo_
     *            The method information.
     * @param arguments_
     *            The arguments.
     * @param attributes_
     *            The attributes.
     */
    public FastServiceMethodInvocation(MI methodInfo_, Object[] arguments_,
            Map<String, Object> attributes_)
    {
        // The arguments array and attribute map are stored as given, not copied.
        this.methodInfo_ = methodInfo_;
        this.arguments_ = arguments_;
        this.attributes_ = attributes_;
    }

    /**
     * Get the method information.
     * 
     * @return The method information.
     */
    public MI getMethodInfo()
    {
        return methodInfo_;
    }

    /**
     * Get the java.lang.reflect.Method.
     * 
     * @return The method.
     */
    @Deprecated
    public Method getMethod()
    {
        // Delegates to the method info, which holds the reflected method.
        return methodInfo_.getMethod();
    }

    /**
     * Get the arguments.
     * 
     * @return The arguments.
     */
    public Object[] getArguments()
    {
        return arguments_;
    }

    /**
     * Get the attributes.
     * 
     * @return The attributes.
     */
    public Map<String, Object> getAttributes()
    {
        return attributes_;
    }

    /**
     * Execute the method.
     * 
     * @param obj
     *            The object reference.
     * @return The method result.
     * @throws Throwable
     *             The error.
     */
    public Object invoke(Object obj) throws Throwable
    {
        // Exceptions from the target method propagate unwrapped through the method info.
        return methodInfo_.invoke(obj, arguments_);
    }
}
