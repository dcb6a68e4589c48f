/*
 * Builds a client proxy whose calls block until a reply arrives. connect wires one sync
 * interceptor into the interceptor chain. It registers that interceptor together with a success
 * listener and an exception listener for the reply templates, then delegates to the base connect.
 * The listeners hand replies back to the interceptor by request ID, so the interceptor, both
 * listeners and the method info provider share state for the life of the proxy. Setters must be
 * called before connect, which reads them.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.protocol.fast.service.FastServiceProxyFactory;
import com.zalrizo.protocol.fast.service.IFastServiceOutwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.serializer.FastServiceDefaultExceptionSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.FastServiceOutwardSyncInterfaceVisitorWrapper;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class FastServiceSyncProxyFactory<T, MI extends IFastServiceSyncOutwardMethodInfo> extends FastServiceProxyFactory<T, MI> {

    private Class<? extends T> serviceInterface3;
    /**
     * Kept here instead of being passed to the base class, so that connect can combine them with
     * the sync interceptor.
     */
    private IServiceInterceptor<? extends MI>[] interceptors3;

    private IFastServiceParameterSerializer parameterSerializer;
    private IFastServiceParameterSerializer<Throwable> exceptionSerializer;

    private FastServiceSyncSuccessMessageListener successListener;
    private FastServiceSyncExceptionMessageListener exceptionListener;

    /**
     * Reply wait in seconds, copied into the interceptor at connect.
     */
    private long timeout = 20L;

    public FastServiceSyncProxyFactory() { }

    public FastServiceSyncProxyFactory(Class<? extends T> serviceInterface, XMLData data, IFastServiceParameterSerializer parameterSerializer) {
        super(serviceInterface, data);
        
        this.parameterSerializer = parameterSerializer;
    }

    public FastServiceSyncProxyFactory(Class<? extends T> serviceInterface, XMLData data, IFastServiceOutwardMethodInfoProvider<MI> infoProvider) {
        super(serviceInterface, data);

        setMethodInfoProvider(infoProvider);
    }

    public void setExceptionSerializer(IFastServiceParameterSerializer<Throwable> exceptionSerializer) {
        this.exceptionSerializer = exceptionSerializer;
    }
    
    @Override
    public void setServiceInterface(Class<? extends T> serviceInterface) {
        super.setServiceInterface(serviceInterface);
        serviceInterface3 = serviceInterface;
    }

    @Override
    @SafeVarargs
    public final void setInterceptors(IServiceInterceptor<? extends MI>... interceptors) {
        interceptors3 = interceptors;
    }

    @Override
    public void setMethodInfoProvider(IFastServiceOutwardMethodInfoProvider<MI> methodInfoProvider) {
        // Only sync providers are accepted, because connect casts the provider to build the
        // success listener.
        if (!(methodInfoProvider instanceof IFastServiceSyncOutwardMethodInfoProvider)) {
            throw new IllegalArgumentException();
        }

        super.setMethodInfoProvider(methodInfoProvider);
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    @Override
    public T connect(boolean defaultSerialization) throws Exception {
        // With no configured provider, a default one is built from the interface and the parameter
        // serializer. The constructor that takes a provider leaves parameterSerializer null.
        if (methodInfoProvider_ == null) {
            FastServiceSyncOutwardMethodInfoProvider methodInfoProvider = new FastServiceSyncOutwardMethodInfoProvider(serviceInterface3, parameterSerializer);
            methodInfoProvider_ = methodInfoProvider;
            methodInfoProvider.setInterceptors(interceptors3);
        }

        FastServiceSyncOutwardInterceptor syncInterceptor = createSyncOutwardInterceptor();
        syncInterceptor.setTimeout(timeout);

        // Building the success listener hands the provider its response tag provider, which later
        // initMethodInfo calls rely on.
        successListener = new FastServiceSyncSuccessMessageListener(syncInterceptor, (IFastServiceSyncOutwardMethodInfoProvider)methodInfoProvider_);

        if (exceptionSerializer == null) {
            exceptionSerializer = new FastServiceDefaultExceptionSerializer();
        }

        exceptionListener = new FastServiceSyncExceptionMessageListener(syncInterceptor, exceptionSerializer);

        // Calls the base setter directly, because this class's override only stores the array
        // locally.
        super.setInterceptors(UtilityFunctions.uniteArrays(interceptors3, new IServiceInterceptor[]{syncInterceptor}));

        // The interceptor is registered without a template name, while each listener is registered
        // under the name of the reply template it decodes.
        registerListener(null, syncInterceptor);
        registerListener(successListener.getTemplateName(), successListener);
        registerListener(exceptionListener.getTemplateName(), exceptionListener);

        return super.connect(defaultSerialization);
    }

    /**
     * Lets subclasses supply their own interceptor, which must be a
     * FastServiceSyncOutwardInterceptor.
     */
    protected FastServiceSyncOutwardInterceptor<MI> createSyncOutwardInterceptor() {
        return new FastServiceSyncOutwardInterceptor<MI>();
    }

    @Override
    public void accept(IFastServiceInterfaceVisitor visitor) {
        successListener.getMessageTemplate().accept(visitor);
        exceptionListener.getMessageTemplate().accept(visitor);

        super.accept(new FastServiceOutwardSyncInterfaceVisitorWrapper(visitor));
    }
}
