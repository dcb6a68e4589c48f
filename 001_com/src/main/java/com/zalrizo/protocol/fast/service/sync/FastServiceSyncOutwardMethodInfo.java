/*
 * Holds what a blocking remote call needs to decode its reply: the declared return type and the
 * serializer for the result. The result serializer is chosen from the method's annotations, with a
 * shared default as the fallback. The response tag provider and the default serializer must be set
 * before loadAnnotationInformation runs, and the sync method info provider sets them in
 * initMethodInfo.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.FastServiceAnnotations;
import com.zalrizo.protocol.fast.service.FastServiceOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.FastServiceSerializerProvider;
import com.zalrizo.protocol.fast.service.serializer.FastServicePrimitiveSerializerFactory;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.visitor.FastServiceParameterSerializerWithInfo;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodReturnTypeVisitor;
import com.zalrizo.util.GlobalSystem;

import java.lang.reflect.Method;

public class FastServiceSyncOutwardMethodInfo extends FastServiceOutwardMethodInfo implements IFastServiceSyncOutwardMethodInfo {

    protected IFastServiceParameterSerializer defaultParameterSerializer_;
    protected IFastServiceTagProvider responseTagProvider_;

    private Class returnType;
    private IFastServiceParameterSerializer resultSerializer;
    /**
     * Set only when an annotation supplied the serializer; it ties that serializer to the return
     * type and the response tags for visitors.
     */
    private FastServiceParameterSerializerWithInfo resultSerializerWithInfo; 

    @Override
    public void setMethod(Method method) {
        super.setMethod(method);
        returnType = method.getReturnType();
    }

    public void setResponseTagProvider(IFastServiceTagProvider responseTagProvider_) {
        this.responseTagProvider_ = responseTagProvider_;
    }

    public void setDefaultParameterSerializer(IFastServiceParameterSerializer defaultParameterSerializer_) {
        this.defaultParameterSerializer_ = defaultParameterSerializer_;
    }

    @Override
    public void loadAnnotationInformation(Method method, FastServiceSerializerProvider serializerProvider) {
        super.loadAnnotationInformation(method, serializerProvider);

        try {
            FastServiceAnnotations.Serializer serializerAnnotation = method.getAnnotation(FastServiceAnnotations.Serializer.class);
            
            if (serializerAnnotation != null) {
                resultSerializer = (IFastServiceParameterSerializer)serializerAnnotation.value().newInstance();
            } else {
                FastServiceAnnotations.Field fieldAnnotation = method.getAnnotation(FastServiceAnnotations.Field.class);
                
                if (fieldAnnotation != null) {
                    resultSerializer = FastServicePrimitiveSerializerFactory.createSerializer(method.getReturnType(), fieldAnnotation.value());
                    
                }
            }

            if (resultSerializer != null) {
                resultSerializerWithInfo = new FastServiceParameterSerializerWithInfo(resultSerializer);
                
                // Only annotated serializers are initialized here; the provider initializes the
                // default serializer once for all methods.
                resultSerializerWithInfo.initialize(method.getReturnType(), responseTagProvider_);
            } else {
                resultSerializer = defaultParameterSerializer_;
            }
            
        } catch (Exception e) {
            // Failures are logged rather than thrown, so the method info stays in use with
            // whatever serializer was assigned before the error.
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
    
    @Override
    public IFastServiceParameterSerializer getResultSerializer() {
        return resultSerializer;
    }

    @Override
    public Class getReturnType() {
        return returnType;
    }

    @Override
    public void accept(IFastServiceMethodReturnTypeVisitor visitor) {
        if (resultSerializerWithInfo != null) {
            resultSerializerWithInfo.accept(visitor);
        }
    }
}
