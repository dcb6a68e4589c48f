/*
 * Builds FastServiceSyncInwardMethodInfo objects for a service's methods and equips each one with
 * the response tag provider and the default result serializer. initializeSerializers must come
 * first. It initializes the default serializer and stores the provider that getMethodInfo later
 * casts to FastServiceMessageTemplateTagProvider. Visitors are wrapped so they see the
 * sync-specific method data.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.FastServiceInwardMethodInfo;
import com.zalrizo.protocol.fast.service.FastServiceInwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.FastServiceMessageTemplateTagProvider;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.visitor.FastServiceInwardSyncInterfaceVisitorWrapper;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;

import java.lang.reflect.Method;

public class FastServiceSyncInwardMethodInfoProvider<MI extends FastServiceSyncInwardMethodInfo> extends FastServiceInwardMethodInfoProvider<MI>
        implements IFastServiceSyncInwardMethodInfoProvider<MI> {
    protected final IFastServiceParameterSerializer defaultParameterSerializer_;
    protected IFastServiceTagProvider responseTagProvider_;

    public FastServiceSyncInwardMethodInfoProvider(Class serviceClass, IFastServiceParameterSerializer parameterSerializer) {
        super(serviceClass);
        this.defaultParameterSerializer_ = parameterSerializer;
    }

    public FastServiceSyncInwardMethodInfoProvider(String serviceName, Class serviceClass, IFastServiceParameterSerializer parameterSerializer) {
        super(serviceName, serviceClass);
        this.defaultParameterSerializer_ = parameterSerializer;
    }

    @Override
    public void initializeSerializers(IFastServiceTagProvider responseTagProvider) {
        // The default serializer is initialized once, with no class, and then shared by every
        // method that has no annotated result serializer.
        defaultParameterSerializer_.initialize(null, responseTagProvider);
        responseTagProvider_ = responseTagProvider;
    }

    @Override
    public MI getMethodInfo(Method method) {
        ((FastServiceMessageTemplateTagProvider)responseTagProvider_).newMethod();
        return super.getMethodInfo(method);
    }
    @Override
    public void accept(IFastServiceInterfaceVisitor visitor){
        super.accept(new FastServiceInwardSyncInterfaceVisitorWrapper<MI>(visitor));
    }

    @Override
    protected FastServiceInwardMethodInfo createMethodInfo() {
        return new FastServiceSyncInwardMethodInfo();
    }

    @Override
    protected void initMethodInfo(MI methodInfo, Method method) {
        // Both values are set before delegating, so whatever the base initialization does with the
        // method already sees the response tags and the default serializer.
        methodInfo.setResponseTagProvider(responseTagProvider_);
        methodInfo.setDefaultParameterSerializer(defaultParameterSerializer_);
        super.initMethodInfo(methodInfo, method);      
    }
}
