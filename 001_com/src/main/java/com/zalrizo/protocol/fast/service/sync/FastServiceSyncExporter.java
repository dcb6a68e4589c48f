/*
 * Exports a service whose calls get a reply: a success message with the result, or an exception
 * message. Interceptors and the exception serializer are only recorded by the setters. connect
 * builds the method info provider if none was set, then a FastServiceSyncInwardInterceptor, and
 * installs that interceptor ahead of the user's interceptors before connecting the base exporter.
 * accept needs connect to have run first, because the sync interceptor exists only from then on.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.protocol.fast.service.FastServiceExporter;
import com.zalrizo.protocol.fast.service.IFastServiceInwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.serializer.FastServiceDefaultExceptionSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class FastServiceSyncExporter<MI extends IFastServiceSyncInwardMethodInfo> extends FastServiceExporter<MI> {
    /**
     * User interceptors are held here until connect, which combines them with the sync
     * interceptor; the base exporter never sees them on their own.
     */
    private IServiceInterceptor<? extends MI>[] interceptors2 = new IServiceInterceptor[0];
    private IFastServiceParameterSerializer parameterSerializer;
    private IFastServiceParameterSerializer<Throwable> exceptionSerializer;
    private Class<?> serviceInterface2;
    private FastServiceSyncInwardInterceptor<MI> syncInwardInterceptor;

    public FastServiceSyncExporter() {
    }

    public <T> FastServiceSyncExporter(T serviceObject, Class<? extends T> serviceInterface, XMLData xmlData, IFastServiceParameterSerializer parameterSerializer) {
        super(serviceObject, serviceInterface, xmlData);
        this.parameterSerializer = parameterSerializer;
    }

    public <T> FastServiceSyncExporter(T serviceObject, Class<? extends T> serviceInterface, XMLData xmlData, IFastServiceInwardMethodInfoProvider<MI> methodInfoProvider) {
        super(serviceObject, serviceInterface, xmlData);
        setMethodInfoProvider(methodInfoProvider);
    }

    @Override
    public void setServiceInterface(Class<?> serviceInterface) {
        super.setServiceInterface(serviceInterface);
        // Kept so connect can build the default method info provider; only a service interface set
        // through this method is recorded here.
        this.serviceInterface2 = serviceInterface;
    }

    @Override
    public void setMethodInfoProvider(IFastServiceInwardMethodInfoProvider<MI> methodInfoProvider) {
        // Only sync providers can supply the result serializers the reply interceptor needs, so
        // any other provider is rejected with IllegalArgumentException.
        if (!(methodInfoProvider instanceof IFastServiceSyncInwardMethodInfoProvider)) {
            throw new IllegalArgumentException();
        }
        super.setMethodInfoProvider(methodInfoProvider);
    }

    @Override
    @SafeVarargs
    public final void setInterceptors(IServiceInterceptor<? extends MI>... interceptors) {
        // Deliberately not passed to super here; connect puts the sync interceptor first in the
        // chain and then passes the combined array on.
        this.interceptors2 = interceptors;
    }

    public void setExceptionSerializer(IFastServiceParameterSerializer<Throwable> exceptionSerializer) {
        this.exceptionSerializer = exceptionSerializer;
    }

    @Override
    public void connect() throws Exception {
        if (methodInfoProvider_ == null) {
            // The default provider needs the interface from setServiceInterface and the serializer
            // from the four-argument constructor, so both should be set before connect when no
            // provider is given.
            methodInfoProvider_ = new FastServiceSyncInwardMethodInfoProvider(serviceInterface2, parameterSerializer);
            ((FastServiceSyncInwardMethodInfoProvider) methodInfoProvider_).setInterceptors(interceptors2);
        }
        if (exceptionSerializer == null) {
            exceptionSerializer = new FastServiceDefaultExceptionSerializer();
        }
        // Passing null template names selects the default success and exception template names.
        syncInwardInterceptor = new FastServiceSyncInwardInterceptor(null, null, this,
                (IFastServiceSyncInwardMethodInfoProvider) methodInfoProvider_, exceptionSerializer);
        // The sync interceptor comes first, so it wraps every user interceptor and the service
        // call itself, and sees their results and their exceptions.
        super.setInterceptors(UtilityFunctions.<IServiceInterceptor<? extends MI>>uniteArrays(new IServiceInterceptor[]{syncInwardInterceptor}, interceptors2));
        super.connect();
    }

    @Override
    public void accept(IFastServiceInterfaceVisitor visitor) {
        // syncInwardInterceptor is assigned only in connect, so calling this earlier fails with a
        // NullPointerException.
        syncInwardInterceptor.accept(visitor);
        super.accept(visitor);
    }
}
