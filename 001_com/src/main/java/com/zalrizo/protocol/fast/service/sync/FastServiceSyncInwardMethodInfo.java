/*
 * Holds the per-method data for a synchronous call, chiefly the serializer for its return value.
 * When annotations are loaded, a Serializer annotation wins, then a Field annotation that maps the
 * return type to a primitive serializer, and otherwise the shared default serializer. Only
 * annotated methods get a return-type serializer initialized against the response tag provider,
 * and only those are shown to a return-type visitor. The two setters must run before annotations
 * are loaded.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.FastServiceAnnotations;
import com.zalrizo.protocol.fast.service.FastServiceInwardMethodInfo;
import com.zalrizo.protocol.fast.service.FastServiceSerializerProvider;
import com.zalrizo.protocol.fast.service.serializer.FastServicePrimitiveSerializerFactory;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.visitor.FastServiceParameterSerializerWithInfo;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodReturnTypeVisitor;
import com.zalrizo.util.GlobalSystem;

import java.lang.reflect.Method;

public class FastServiceSyncInwardMethodInfo extends FastServiceInwardMethodInfo implements IFastServiceSyncInwardMethodInfo {
    /**
     * Tag provider of the response template; explicit result serializers register their tags
     * through it.
     */
    private IFastServiceTagProvider responseTagProvider;
    private IFastServiceParameterSerializer defaultParameterSerializer;
    private IFastServiceParameterSerializer resultSerializer = null;
    private FastServiceParameterSerializerWithInfo returnTypeSerializer;


    public void setResponseTagProvider(IFastServiceTagProvider responseTagProvider) {
        this.responseTagProvider = responseTagProvider;
    }

    public void setDefaultParameterSerializer(IFastServiceParameterSerializer defaultParameterSerializer) {
        this.defaultParameterSerializer = defaultParameterSerializer;
    }

    /**
     * Example: a method with a Field annotation returning long gets a primitive serializer for
     * long initialized on the response tags, while a method with no annotation gets the default
     * serializer.
     */
    @Override
    public void loadAnnotationInformation(Method method, FastServiceSerializerProvider serializerProvider) {
        super.loadAnnotationInformation(method, serializerProvider);
        try {
             FastServiceAnnotations.Serializer annSer = method.getAnnotation(FastServiceAnnotations.Serializer.class);
             if (annSer != null) {
                 // The annotation names a serializer class, which is created here through its
                 // no-argument constructor.
                 resultSerializer = annSer.value().newInstance();
             } else {
                 FastServiceAnnotations.Field annField = method.getAnnotation(FastServiceAnnotations.Field.class);
                 if (annField != null) {
                     resultSerializer = FastServicePrimitiveSerializerFactory.createSerializer(method.getReturnType(), annField.value());
                 }
             }
             if (resultSerializer != null) {
                 returnTypeSerializer = new FastServiceParameterSerializerWithInfo(resultSerializer);
                 returnTypeSerializer.initialize(method.getReturnType(),responseTagProvider);
             } else {
                 // The default serializer is not initialized here; the provider's
                 // initializeSerializers already initialized it against the response tags.
                 resultSerializer = defaultParameterSerializer;
             }
        } catch (Exception ex) {
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    @Override
    public IFastServiceParameterSerializer getResultSerializer() {
        return resultSerializer;
    }
    
    @Override
    public void accept(IFastServiceMethodReturnTypeVisitor visitor){

        // Methods that use the default serializer have no return-type serializer, so the visitor
        // sees nothing for them.
        if(returnTypeSerializer != null){
            returnTypeSerializer.accept(visitor);
        }
    }
}
