/*
 * Builds sync method infos for a service interface and gives each one the shared default result
 * serializer and the response tag provider. initializeSerializers must run before any method info
 * is initialized, because initMethodInfo uses the stored tag provider.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.FastServiceMessageTemplateTagProvider;
import com.zalrizo.protocol.fast.service.FastServiceOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.FastServiceOutwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import java.lang.reflect.Method;

public class FastServiceSyncOutwardMethodInfoProvider<MI extends FastServiceSyncOutwardMethodInfo> extends FastServiceOutwardMethodInfoProvider<MI> implements IFastServiceSyncOutwardMethodInfoProvider<MI> {

    protected IFastServiceParameterSerializer defaultParameterSerializer_;
    protected IFastServiceTagProvider responseTagProvider_;

    public FastServiceSyncOutwardMethodInfoProvider(Class serviceInterface, IFastServiceParameterSerializer defaultParameterSerializer) {
        super(serviceInterface);

        this.defaultParameterSerializer_ = defaultParameterSerializer;
    }

    public FastServiceSyncOutwardMethodInfoProvider(String packageName, Class serviceInterface, IFastServiceParameterSerializer defaultParameterSerializer) {
        super(packageName, serviceInterface);

        this.defaultParameterSerializer_ = defaultParameterSerializer;
    }

    @Override
    public void initializeSerializers(IFastServiceTagProvider responseTagProvider) {
        defaultParameterSerializer_.initialize(null, responseTagProvider);
        responseTagProvider_ = responseTagProvider;
    }

    @Override
    protected FastServiceOutwardMethodInfo createMethodInfo(Method method) {
        // The method argument is unused; all setup happens in initMethodInfo.
        return new FastServiceSyncOutwardMethodInfo();
    }

    /**
     * The stored tag provider must be a FastServiceMessageTemplateTagProvider, or the cast fails.
     * newMethod is called once per method, and both fields are set before the base initialization
     * so that annotation loading can use them.
     */
    @Override
    protected void initMethodInfo(MI methodInfo, Method method) {
        ((FastServiceMessageTemplateTagProvider)responseTagProvider_).newMethod();
        methodInfo.setResponseTagProvider(responseTagProvider_);
        methodInfo.setDefaultParameterSerializer(defaultParameterSerializer_);

        super.initMethodInfo(methodInfo, method);
    }
}
