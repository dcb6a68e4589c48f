package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.visitor.FastServiceParameterSerializerWithInfo;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodParameterVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodParameterWithNameVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodVisitor;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The method information contains data extracted from the method Method and its
 * annotations.
 * 
 */
public class FastServiceOutwardMethodInfo
    implements IFastServiceOutwardMethodInfo
{

    /**
     * The method info provider.
     */
    private FastServiceOutwardMethodInfoProvider provider_;

    /**
     * The request tag provider.
     */
    private IFastServiceTagProvider tagProvider_;

    /**
     * The Method of the method.
     */
    private Method method_;

    /**
     * Excepion types
     */
    private Class<?>[] exceptionTypes;
    
    /**
     * Default return value of the method
     */
    private Object defaultReturnValue;

    /**
     * The Command of this method.
     */
    private int command_;

    /**
     * The method parameters serializers.
     */
    private IFastServiceParameterSerializer<Object>[] parameterSerializers_;

    /**
     * The interceptors.
     */
    private IFastServiceOutwardInterceptor[] outwardInterceptors_;

    /**
     * The method parameters serializers with info.
     */
    private FastServiceParameterSerializerWithInfo[] serializersWithInfo_;

    /**
     * Set the method info provider.
     * 
     * @param provider_
     *            The method info provider to set.
     */
    public void setMethodInfoProvider(final FastServiceOutwardMethodInfoProvider provider_)
    {
        this.provider_ = provider_;
    }

    /**
     * Set the request tag provider.
     * 
     * @param tagProvider_
     *            The request tag provider to set.
     */
    public void setRequestTagProvider(final IFastServiceTagProvider tagProvider_)
    {
        this.tagProvider_ = tagProvider_;
    }

    /**
     * @param method
     *            The Method of the method to set.
     */
    public void setMethod(final Method method)
    {
        this.method_ = method;

        // Declared exception types are cached so isThrowableException avoids reflection on every
        // call.
        this.exceptionTypes = method.getExceptionTypes();
        // The default return value is cached for the return type and returned when a call cannot
        // produce a result.
        this.defaultReturnValue = ReflectionUtils.getDefaultReturnValue(method.getReturnType());
    }

    /**
     * @param outwardInterceptors
     *            The interceptors.
     */
    public void setOutwardInterceptors(final IFastServiceOutwardInterceptor[] outwardInterceptors)
    {
        this.outwardInterceptors_ = outwardInterceptors;
    }

    /**
     * Initialize method with the information contained in its annotation.
     * 
     * @param method
     *            The annotated method.
     * @param serializerProvider
     *            The parameter serializer provider.
     */
    public void loadAnnotationInformation(final Method method, final FastServiceSerializerProvider serializerProvider)
    {

        final FastServiceAnnotations.Command requestInfo = method.getAnnotation(FastServiceAnnotations.Command.class);
        if (requestInfo != null)
        {
            // load request tag from annotation
            this.command_ = requestInfo.value();
        }
        else
        {
            // automatically assign a request tag to the method
            this.command_ = provider_.getNextMethodCommand();
        }

        // The tag provider must be set and newMethod called before this, so field names are unique
        // only within this method.
        parameterSerializers_ = serializerProvider.getMethodParameterSerializers(method, tagProvider_);

        serializersWithInfo_ = new FastServiceParameterSerializerWithInfo[parameterSerializers_.length];
        for (int i = 0; i < parameterSerializers_.length; i++)
        {
            // Every serializer must be the wrapping type that the provider's serializer provider
            // produces.
            final FastServiceParameterSerializerWithInfo serializer = (FastServiceParameterSerializerWithInfo) parameterSerializers_[i];
            serializersWithInfo_[i] = serializer;
            parameterSerializers_[i] = serializer.getOriginalSerializer();
        }
    }

    public Method getMethod()
    {
        return this.method_;
    }

    /**
     * Get the arguments serializers of this method.
     * 
     * @return The arguments serializers of this method.
     */
    public IFastServiceParameterSerializer<Object>[] getParameterSerializers()
    {
        return this.parameterSerializers_;
    }

    /**
     * Create a call message for this method.
     * 
     * @param handle
     *            The session handle.
     * @param arguments
     *            The parameter values.
     * @param attributes
     *            The attributes.
     * 
     * @return The call message.
     */
    public DefaultFastMessage createMessage(final IFastSessionHandle handle,
            final Object[] arguments, final Map<String, Object> attributes)
    {
        // create message with a command tag
        DefaultFastMessage message = provider_.createMessage(command_);
        // serialize parameters
        if (arguments != null)
        {
            for (int i = 0; i < arguments.length; i++)
            {
                // Null arguments are not written, so the field is absent from the message.
                if (arguments[i] == null)
                {
                    continue;
                }

                // Serializers are shared by all callers of this method, so each one is locked
                // while it is bound to the session and written.
                IFastServiceParameterSerializer<Object> serialzier = parameterSerializers_[i];
                synchronized (serialzier)
                {
                    IFastSessionHandleAware.Utils.inject(handle, serialzier);
                    serialzier.serialize(message, arguments[i]);
                }
            }
        }

        // serialize attributes
        if (attributes != null)
        {
            // Attributes are written only when a map is given; the interceptor array must already
            // be set, or this throws.
            for (final IFastServiceOutwardInterceptor handler : outwardInterceptors_)
            {
                handler.serializeAttributes(message, attributes);
            }
        }

        return message;
    }

    @Override
    public void accept(IFastServiceInterfaceVisitor visitor)
    {
        IFastServiceMethodVisitor vm = visitor.visitMethod(this, command_);

        Class[] parameterTypes = method_.getParameterTypes();
        String[] parameterNames = EmptyArrays.STRING_ARRAY;

        for (int i = 0; i < parameterTypes.length; i++)
        {
            IFastServiceMethodParameterVisitor vp = vm.visitParameter(parameterTypes[i]);
            if (vp instanceof IFastServiceMethodParameterWithNameVisitor)
            {
                if (parameterNames != null && parameterNames.length == 0)
                {
                    parameterNames = ReflectionUtils.getMethodParameterNames(method_);
                }
                String parameterName = parameterNames != null ? parameterNames[i] : null;
                if (parameterName != null)
                {
                    ((IFastServiceMethodParameterWithNameVisitor) vp).setParameterName(parameterName);
                }
            }

            serializersWithInfo_[i].accept(vp);

            vp.visitEnd();
        }

        vm.visitEnd();
    }

    @Override
    public boolean isThrowableException(Throwable ex)
    {
        Class exclass = ex.getClass();
        for (Class exceptionClass : exceptionTypes)
        {
            // Subclasses of a declared exception count as throwable.
            if (exceptionClass.isAssignableFrom(exclass))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getDefaultReturnValue()
    {
        return defaultReturnValue;
    }
}
