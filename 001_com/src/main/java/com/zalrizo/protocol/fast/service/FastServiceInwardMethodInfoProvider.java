/*
 * Keeps a registry of inward method infos for one service interface, keyed by command number, and
 * routes each incoming request to its entry. The constructor builds a request template whose only
 * initial field is an unsigned Command. A single tag provider over that template is shared by
 * every method info, so parameter and interceptor fields all receive tags in the same template.
 * setInterceptors should run before getMethodInfo, since each info copies the interceptor array
 * when it is initialized. getMethodInvocation reads the command from the message's first field,
 * looks up the info and delegates unserialization to it.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.FastServiceParameterSerializerWithInfo;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provider for inward method information
 * 
 */
public class FastServiceInwardMethodInfoProvider<MI extends FastServiceInwardMethodInfo> implements
        IFastServiceInwardMethodInfoProvider<MI>
{

    /**
     * Interface class.
     */
    private final Class<?> serviceClass_;

    /**
     * Serializers provider.
     */
    private final FastServiceSerializerProvider serializerProvider;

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
     * Inward interceptors
     */
    protected IFastServiceInwardInterceptor[] inwardInterceptors_;

    /**
     * The method info objects.
     */
    private IntToObjectHashMap<MI> methodInfos = new IntToObjectHashMap<MI>();

    /**
     * The next command.
     */
    private int nextCommand = 0;

    /**
     * Create an inward method information provider
     * 
     * @param serviceClass
     *            Service interface class
     */
    public FastServiceInwardMethodInfoProvider(Class serviceClass)
    {
        // Uses the default request template name "Request".
        this("Request", serviceClass);
    }

    /**
     * Create an inward method information provider with a custom message name
     * 
     * @param messageName
     *            Request message template name
     * @param serviceClass
     *            Service interface class
     */
    public FastServiceInwardMethodInfoProvider(String messageName, Class serviceClass)
    {
        this.serviceClass_ = serviceClass;
        // Marks the serializers as inward and wraps each one, so that method infos can unwrap them
        // for decoding and keep the wrappers for visitors.
        serializerProvider = new SerializerProviderWithSerializerInfo(serviceClass);

        // create request message template
        this.requestTemplate = new FastMessageTemplate(messageName, new PrimitiveFieldInstruction("Command",
                FastFieldType.UNSIGNED));
        // The tag is read back from the template rather than chosen here.
        this.commandTag_ = this.requestTemplate.getFieldByName("Command").getTag();
        this.requestTagProvider_ = new FastServiceMessageTemplateTagProvider(requestTemplate);
    }

    /**
     * Only inward interceptors are kept, and others are dropped without notice. Each kept
     * interceptor is initialized with the shared tag provider so it can declare its own fields in
     * the request template.
     */
    public void setInterceptors(IServiceInterceptor... interceptors)
    {
        List<IFastServiceInwardInterceptor> inwardInterceptors = new ArrayList<IFastServiceInwardInterceptor>();

        for (IServiceInterceptor interceptor : interceptors)
        {
            if (interceptor instanceof IFastServiceInwardInterceptor)
            {
                IFastServiceInwardInterceptor inwardInterceptor = (IFastServiceInwardInterceptor) interceptor;
                inwardInterceptor.initialize(this.requestTagProvider_);
                inwardInterceptors.add(inwardInterceptor);
            }
        }

        // The array is a snapshot. Method infos created before a later call keep the array they
        // were given, and infos created before any call get null.
        this.inwardInterceptors_ = inwardInterceptors.toArray(new IFastServiceInwardInterceptor[inwardInterceptors
                .size()]);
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

    @Override
    public void accept(IFastServiceInterfaceVisitor visitor)
    {
        visitor.visitTemplate(requestTemplate);

        // Keys are sorted so that visitors see methods in ascending command order, whatever the
        // hash map's iteration order.
        int[] keys = methodInfos.intKeyArray();
        Arrays.sort(keys);
        for (final int key : keys)
        {
            final MI mi = methodInfos.get(key);
            mi.accept(visitor);
        }
    }

    /**
     * Get method invocation
     * 
     * @param handle
     *            The session handle.
     * @param message
     *            The inward message.
     * @return The method invocation.
     */
    public FastServiceMethodInvocation<MI> getMethodInvocation(IFastSessionHandle handle, final IFastMessage message)
    {
        // The command is expected as the first field. This is only checked when the running
        // profile enables code checks.
        if (RunningProfile.isCodeChecked() && message.getFieldTagAt(0) != commandTag_)
        {
            throw new IllegalStateException();
        }

        // The command is read as a long and narrowed to int for the lookup.
        final int serviceId = (int) message.getNumericLongValueAt(0);
        final MI fmi = methodInfos.get(serviceId);
        return fmi.getMethodInvocation(handle, message);
    }

    /**
     * Generates method informations from Method.
     * 
     * @param method
     *            Method object.
     * @return The method information associated with this method.
     */
    public MI getMethodInfo(final Method method)
    {
        // clear message template tag provider from previously used tags.
        requestTagProvider_.newMethod();

        // createMethodInfo is the override point for subclasses. The casts to MI are unchecked and
        // rely on the override returning the matching type.
        FastServiceInwardMethodInfo fsmi = createMethodInfo();
        initMethodInfo((MI)fsmi, method);

        int commandId = fsmi.getCommand();
        // The counter does not skip annotated values. For example, if a method annotated with
        // command 0 is registered first and an unannotated method then draws 0 from the counter,
        // this check throws.
        if (methodInfos.containsKey(commandId))
        {
            throw new IllegalArgumentException("Command " + commandId + " is already registered for method "
                    + methodInfos.get(commandId).getMethod());
        }

        methodInfos.put(commandId, (MI) fsmi);

        return (MI) fsmi;
    }

    protected FastServiceInwardMethodInfo createMethodInfo()
    {
        return new FastServiceInwardMethodInfo();
    }

    protected void initMethodInfo(MI fsmi, Method method)
    {
        // The order matters. The provider must be set before loadAnnotationInformation, which may
        // draw from the command counter, and the tag provider must be set before the serializers
        // ask it for tags.
        fsmi.setMethod(method);
        fsmi.setMethodInfoProvider(this);
        fsmi.setRequestTagProvider(requestTagProvider_);
        fsmi.setInwardInterceptors(inwardInterceptors_);
        fsmi.loadAnnotationInformation(getAnnotatedMethod(method), serializerProvider);
    }

    protected Method getAnnotatedMethod(final Method method)
    {
        try
        {
            // Looks up the same signature on the service interface so that annotations declared
            // there are used even when the given Method comes from another class. If no such
            // method exists, the given Method is used as is.
            return serviceClass_.getMethod(method.getName(), method.getParameterTypes());
        }
        catch (NoSuchMethodException e)
        {
            return method;
        }
    }

    /**
     * @return The next command.
     */
    public int getNextMethodCommand()
    {
        // Post-increment, so the first unannotated method gets 0, the next gets 1, and so on.
        return nextCommand++;
    }

    /**
     * @return The Command tag.
     */
    public int getCommandTag()
    {
        return commandTag_;
    }

    /**
     * Serializer provider with parameter serializer information
     */
    private static class SerializerProviderWithSerializerInfo extends FastServiceSerializerProvider
    {
        public SerializerProviderWithSerializerInfo(Class serviceClass)
        {
            super(serviceClass);
            // Marks the serializers built by this provider as inward-side.
            setSide(IFastServiceSideAware.Side.Inward);
        }

        @Override
        protected IFastServiceParameterSerializer getParameterSerializer(Class<?> parameterType,
                Annotation[] declaredAnnotations, IParameterSerializerFactory factory)
                throws InstantiationException, IllegalAccessException
        {
            IFastServiceParameterSerializer nonInfo = super.getParameterSerializer(parameterType, declaredAnnotations,
                    factory);

            // Wraps every serializer that was found and passes a null result through unwrapped.
            return nonInfo != null ? new FastServiceParameterSerializerWithInfo(nonInfo) : null;
        }
    }
}
