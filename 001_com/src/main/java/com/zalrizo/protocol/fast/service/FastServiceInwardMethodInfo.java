/*
 * Turns each inward request message into argument values for one reflected service method, plus a
 * map of attributes claimed by interceptors. The provider wires it through the setters and then
 * calls loadAnnotationInformation, which fixes the command number and the parameter serializers.
 * The provider must be set before that call, because an unannotated method draws its command from
 * the provider and the command tag is cached from it. Per message, getMethodInvocation runs
 * unserializeArguments and wraps the result. invoke then calls the method. accept replays the
 * parameters to a visitor through the serializer wrappers.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.visitor.FastServiceParameterSerializerWithInfo;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodParameterVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodParameterWithNameVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodVisitor;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds information about the inward method Method.
 * 
 *
 */
public class FastServiceInwardMethodInfo
    implements IFastServiceInwardMethodInfo
{

    /**
     * The method info provider.
     */
    private FastServiceInwardMethodInfoProvider provider_;

    /**
     * The request tag provider.
     */
    private IFastServiceTagProvider tagProvider_;

    /**
     * The Method of the method.
     */
    private Method method_;

    /**
     * The interceptors.
     */
    private IFastServiceInwardInterceptor[] inwardInterceptors_;

    /**
     * The Command tag.
     */
    private int commandTag_;

    /**
     * The Command of this method.
     */
    private int command_;

    /**
     * The method parameters serializers.
     */
    private IFastServiceParameterSerializer[] parameterSerializers_;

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
    public void setMethodInfoProvider(final FastServiceInwardMethodInfoProvider provider_)
    {
        this.provider_ = provider_;
        // Cached so that every message scan can skip the Command field without asking the provider
        // again.
        this.commandTag_ = provider_.getCommandTag();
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
     * @param method_
     *            The Method of the method to set.
     */
    public void setMethod(final Method method_)
    {
        this.method_ = method_;
    }

    public void setInwardInterceptors(final IFastServiceInwardInterceptor[] inwardInterceptors_)
    {
        this.inwardInterceptors_ = inwardInterceptors_;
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

        // An explicit annotation value wins; otherwise the provider's counter supplies the next
        // number. The provider rejects a duplicate later, not here.
        final FastServiceAnnotations.Command requestInfo_ = method.getAnnotation(FastServiceAnnotations.Command.class);
        if (requestInfo_ != null)
        {
            // load request tag from annotation
            this.command_ = requestInfo_.value();
        }
        else
        {
            // automatically assign a request tag to the method
            this.command_ = provider_.getNextMethodCommand();
        }

        // Uses the tag provider given to setRequestTagProvider, so that setter must run before
        // this method or the serializers receive a null provider.
        parameterSerializers_ = serializerProvider.getMethodParameterSerializers(method, tagProvider_);

        serializersWithInfo_ = new FastServiceParameterSerializerWithInfo[parameterSerializers_.length];
        for (int i = 0; i < parameterSerializers_.length; i++)
        {
            // The cast relies on the serializer provider wrapping every serializer. For a method
            // with two parameters, both arrays end up with length two and are aligned by index.
            // The wrappers are kept for visitors, and the unwrapped originals do the real
            // deserialization.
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
     * Invoke the method
     * 
     * @param parent
     *            The parent
     * @param arguments
     *            The arguments
     * 
     * @return The method result
     * @throws Throwable
     *             The error
     */
    public Object invoke(final Object parent, final Object[] arguments)
        throws Throwable
    {
        try
        {
            return method_.invoke(parent, arguments);
        }
        catch (final InvocationTargetException e)
        {
            // Unwraps the reflective wrapper so callers see the exception thrown by the service
            // method itself. Other reflection errors propagate unchanged.
            throw e.getCause();
        }
    }

    /**
     * @return The request tag of this method.
     */
    public int getCommand()
    {
        return command_;
    }

    public FastServiceMethodInvocation getMethodInvocation(IFastSessionHandle handle, final IFastMessage message)
    {
        // A fresh map for each message, filled by interceptors during unserialization and carried
        // into the invocation object.
        Map<String, Object> attributes_ = new HashMap<String, Object>();
        return new FastServiceMethodInvocation(this, unserializeArguments(handle, message, inwardInterceptors_, attributes_), attributes_);
    }

    @Override
    public void accept(IFastServiceInterfaceVisitor visitor)
    {
        IFastServiceMethodVisitor vm = visitor.visitMethod(this, command_);

        Class[] parameterTypes = method_.getParameterTypes();
        // The empty array marks "names not loaded yet". Names are looked up at most once, and only
        // when a visitor can take them. A null result means names are unavailable, and it stays
        // null, so the lookup is not retried.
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

            // Assumes exactly one wrapped serializer per declared parameter, in declaration order.
            serializersWithInfo_[i].accept(vp);

            vp.visitEnd();
        }

        vm.visitEnd();
    }

    /**
     * Unserialize method arguments from a message.
     * 
     * @param handle
     *            The session handle.
     * @param message
     *            The message.
     * @param inwardInterceptors
     *            The inward interceptors
     * @param attributes
     *            The attributes to set into.
     * 
     * @return The method arguments.
     */
    public synchronized Object[] unserializeArguments(
        final IFastSessionHandle handle,
        final IFastMessage message,
        final IFastServiceInwardInterceptor[] inwardInterceptors,
        final Map<String, Object> attributes)
    {
        // With no parameters, only the interceptors get to see the tags, and a shared empty
        // argument array is returned.
        if (parameterSerializers_.length == 0)
        {
            if (inwardInterceptors.length != 0)
            {
                processAttributes(message, inwardInterceptors, attributes);
            }
            return EmptyArrays.OBJECT_ARRAY;
        }

        // Serializers are shared by all calls of this method and keep state from prepare to
        // deserialize, which is why the whole method is synchronized. Each pass injects the
        // current session handle first.
        for (IFastServiceParameterSerializer serialzier : parameterSerializers_)
        {
            IFastSessionHandleAware.Utils.inject(handle, serialzier);
            serialzier.prepare();
        }

        // pid is the parameter that accepted the previous tag. Fields are expected mostly in
        // parameter order, so the current and the next parameter are tried before the full scan.
        int pid = 0;
        final int n = message.getValueCount();
        for (int i = 0; i < n; i++)
        {
            final int tag = message.getFieldTagAt(i);
            // The Command field selects the method and is never a parameter value.
            if (tag == commandTag_)
            {
                // Command
                continue;
            }

            // first try the current parameter
            if (parameterSerializers_[pid].processTag(message, i, tag))
            {
                continue;
            }

            // try the following parameter
            if (pid < parameterSerializers_.length - 1 && parameterSerializers_[pid + 1].processTag(message, i, tag))
            {
                pid++;
                continue;
            }

            // try other parameters
            boolean handled = false;
            // Example with three parameters and pid 0, for a tag that belongs to parameter 2:
            // parameters 0 and 1 refuse it, the loop skips j 0 and 1, parameter 2 accepts it, and
            // pid becomes 2.
            for (int j = 0, pl = parameterSerializers_.length; j < pl; j++)
            {
                if (j == pid || j == pid + 1)
                {
                    continue;
                }

                if (parameterSerializers_[j].processTag(message, i, tag))
                {
                    handled = true;
                    pid = j;
                    break;
                }
            }

            if (handled)
            {
                continue;
            }

            // Tags that no parameter claims go to the interceptors. The first interceptor that
            // accepts a tag stops the search, and a tag nobody accepts is ignored.
            for (final IFastServiceInwardInterceptor interceptor : inwardInterceptors)
            {
                if (interceptor.processAttributeTag(message, i, tag, attributes))
                {
                    break;
                }
            }
        }

        // deserialize is called for every parameter, including ones for which no tag was seen in
        // this message.
        final Object[] arguments = new Object[parameterSerializers_.length];
        for (int i = 0; i < arguments.length; i++)
        {
            arguments[i] = parameterSerializers_[i].deserialize();
        }

        return arguments;
    }

    /**
     * Same scan as in unserializeArguments, minus the parameter serializers. Only interceptors
     * consume tags here.
     */
    private void processAttributes(
        IFastMessage message,
        IFastServiceInwardInterceptor[] inwardInterceptors2,
        Map<String, Object> attributes)
    {
        int messageLength = message.getValueCount();
        for (int i = 0; i < messageLength; i++)
        {
            final int tag = message.getFieldTagAt(i);

            if (tag == commandTag_)
            {
                continue;
            }

            for (final IFastServiceInwardInterceptor interceptor : inwardInterceptors2)
            {
                if (interceptor.processAttributeTag(message, i, tag, attributes))
                {
                    break;
                }
            }
        }
    }
}
