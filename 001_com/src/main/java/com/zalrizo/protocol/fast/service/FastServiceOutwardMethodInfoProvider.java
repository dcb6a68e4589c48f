package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.FastServiceParameterSerializerWithInfo;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Outward method information provider
 * 
 * @param <MI>
 *            Type of method information
 */
public class FastServiceOutwardMethodInfoProvider<MI extends FastServiceOutwardMethodInfo>
    implements IFastServiceOutwardMethodInfoProvider<MI>
{

    /**
     * Interface Class.
     */
    private final Class serviceClass_;

    /**
     * Serializers provider.
     */
    protected final FastServiceSerializerProvider serializerProvider_;

    /**
     * Request message template.
     */
    private final FastMessageTemplate requestTemplate;

    /**
     * Tag for Command
     */
    private final int commandTag_;

    /**
     * The provider for request message template tag
     */
    protected final FastServiceMessageTemplateTagProvider requestTagProvider_;

    /**
     * Outward interceptors
     */
    protected IFastServiceOutwardInterceptor[] outwardInterceptors_;

    /**
     * The method info objects.
     */
    private final List<MI> methodInfos = new ArrayList<MI>();

    /**
     * The next command.
     */
    private int nextCommand = 0;

    /**
     * Create an outward method information provider
     * 
     * @param pClass
     *            Service interface class
     */
    public FastServiceOutwardMethodInfoProvider(Class pClass)
    {
        // The name must match the inward side's template name for the two sides to agree on the
        // layout.
        this("Request", pClass);
    }

    /**
     * Create an outward method information provider with a custom message name
     * 
     * @param messageName
     *            Request message template name
     * @param serviceClass
     *            Service interface class
     */
    public FastServiceOutwardMethodInfoProvider(String messageName, Class serviceClass)
    {
        this.serviceClass_ = serviceClass;
        serializerProvider_ = new SerializerProviderWithSerializerInfo(serviceClass);

        // create request message template
        this.requestTemplate = new FastMessageTemplate(messageName, new PrimitiveFieldInstruction("Command",
                FastFieldType.UNSIGNED));

        this.commandTag_ = this.requestTemplate.getFieldByName("Command").getTag();
        this.requestTagProvider_ = new FastServiceMessageTemplateTagProvider(requestTemplate);
    }

    /**
     * Reset information
     * 
     */
    public void reset()
    {
        // Only the auto-command counter is reset; registered method infos and template fields
        // remain.
        nextCommand = 0;
    }

    /**
     * Set the outward interceptors to be used by this callback provider.
     * 
     * @param interceptors
     *            The outward interceptors.
     */
    public void setInterceptors(IServiceInterceptor<? extends MI>... interceptors)
    {
        List<IFastServiceOutwardInterceptor> outwardInterceptors = new ArrayList<IFastServiceOutwardInterceptor>();

        // A null varargs array leaves an empty interceptor list.
        if (interceptors != null)
        {
            for (IServiceInterceptor interceptor : interceptors)
            {
                if (interceptor instanceof IFastServiceOutwardInterceptor)
                {
                    IFastServiceOutwardInterceptor outwardInterceptor = (IFastServiceOutwardInterceptor) interceptor;
                    outwardInterceptor.initialize(this.requestTagProvider_);
                    outwardInterceptors.add(outwardInterceptor);
                }
            }
        }

        // Must be called before getMethodInfo, because method infos copy the current array.
        this.outwardInterceptors_ = outwardInterceptors
                .toArray(new IFastServiceOutwardInterceptor[outwardInterceptors.size()]);
    }

    /**
     * Generates method informations from Method
     * 
     * @param method
     *            Method object
     * @return Callback information associated with the method
     */
    public MI getMethodInfo(final Method method)
    {
        FastServiceOutwardMethodInfo fcmi = createMethodInfo(method);
        initMethodInfo((MI) fcmi, method);
        // Unlike the inward side, commands are not checked for duplicates, and the list keeps
        // registration order.
        methodInfos.add((MI) fcmi);
        return (MI) fcmi;
    }

    /**
     * Create a new method information.
     * 
     * @param method
     *            The method.
     * 
     * @return The new method information.
     */
    protected FastServiceOutwardMethodInfo createMethodInfo(final Method method)
    {
        return new FastServiceOutwardMethodInfo();
    }

    /**
     * Initialize a method information.
     * 
     * @param fcmi
     *            The method information.
     * @param method
     *            The method.
     */
    protected void initMethodInfo(MI fcmi, Method method)
    {
        fcmi.setMethod(method);
        fcmi.setMethodInfoProvider(this);
        fcmi.setRequestTagProvider(requestTagProvider_);
        fcmi.setOutwardInterceptors(outwardInterceptors_);

        // The names are cleared after the setters and before the serializers request tags for this
        // method.
        requestTagProvider_.newMethod();

        fcmi.loadAnnotationInformation(getAnnotatedMethod(method), serializerProvider_);
    }

    /**
     * Get the request message template.
     * 
     * @return The request message template.
     */
    public FastMessageTemplate getRequestMessageTemplate()
    {
        return requestTemplate;
    }

    public void accept(IFastServiceInterfaceVisitor visitor)
    {
        visitor.visitTemplate(requestTemplate);

        for (final FastServiceOutwardMethodInfo mi : methodInfos)
        {
            mi.accept(visitor);
        }
    }

    /**
     * @return The next command for this provider.
     */
    public int getNextMethodCommand()
    {
        return this.nextCommand++;
    }

    /**
     * Create a call message for this provider.
     * 
     * @param command
     *            The command.
     * 
     * @return The call message.
     */
    public DefaultFastMessage createMessage(int command)
    {
        final DefaultFastMessage message = new DefaultFastMessage(requestTemplate);
        // The command value lets the receiver select the method info.
        message.setNumericValueByFieldTag(commandTag_, command);

        return message;
    }

    protected Method getAnnotatedMethod(final Method method)
    {
        try
        {
            // Interface annotations are preferred; the given method is used when the interface has
            // no match.
            return serviceClass_.getMethod(method.getName(), method.getParameterTypes());
        }
        catch (NoSuchMethodException e)
        {
            return method;
        }
    }

    /**
     * Serializer provider with parameter serializer information
     */
    private static class SerializerProviderWithSerializerInfo extends FastServiceSerializerProvider
    {
        public SerializerProviderWithSerializerInfo(Class serviceClass)
        {
            super(serviceClass);
            setSide(IFastServiceSideAware.Side.Outward);
        }

        @Override
        protected IFastServiceParameterSerializer getParameterSerializer(Class<?> parameterType,
                Annotation[] declaredAnnotations, IParameterSerializerFactory factory)
                throws InstantiationException, IllegalAccessException
        {
            IFastServiceParameterSerializer nonInfo = super.getParameterSerializer(parameterType, declaredAnnotations,
                    factory);

            return nonInfo != null ? new FastServiceParameterSerializerWithInfo(nonInfo) : null;
        }
    }
}
