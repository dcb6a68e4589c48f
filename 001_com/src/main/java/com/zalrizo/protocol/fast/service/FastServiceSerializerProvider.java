/*
 * Builds the FAST serializers for a service method's parameters. The constructor reads two
 * class-level annotations into a map from parameter class to default factory.
 * getMethodParameterSerializers then resolves each parameter: an explicit Field or Serializer
 * annotation on the parameter wins over the map's default, and the result is initialized with the
 * tag provider. The side stored by setSide is passed to every side-aware serializer produced, so
 * setSide must be called before serializers are requested.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.service.serializer.FastServicePrimitiveSerializerFactory;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.xml.XMLData;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FastServiceSerializerProvider implements IFastServiceSideAware {

    /**
     * Keyed by the exact declared parameter class, so lookups never consider superclasses or
     * interfaces. A wrapper and its primitive can share one factory.
     */
    private Map<Class, IParameterSerializerFactory> serializerFactories = new HashMap<Class, IParameterSerializerFactory>();
    /**
     * Stays null until setSide is called, and side-aware serializers receive that null if it is
     * never called.
     */
    private IFastServiceSideAware.Side side;

    public FastServiceSerializerProvider(Class<?> clazz) {
        FastServiceAnnotations.DefaultSerializerList list =
                clazz.getAnnotation(FastServiceAnnotations.DefaultSerializerList.class);
        if (list != null) {
            for (FastServiceAnnotations.DefaultSerializer factory : list.value()) {
                Class parameterClass = factory.clazz();
                serializerFactories.put(parameterClass, new ClassParameterSerializerFactory(factory));
            }
        }

        // Field-based defaults are registered after the serializer-class defaults, so for the same
        // class they replace the earlier entry.
        FastServiceAnnotations.DefaultFieldSerializerList primitiveList =
                clazz.getAnnotation(FastServiceAnnotations.DefaultFieldSerializerList.class);
        if (primitiveList != null) {
            for (FastServiceAnnotations.DefaultFieldSerializer factory : primitiveList.value()) {
                try {
                    PrimitiveParameterSerializer parameterSerializerFactory = new PrimitiveParameterSerializer(factory);
                    serializerFactories.put(parameterSerializerFactory.getParameterClass(), parameterSerializerFactory);
                    // For a wrapper such as Integer, the static TYPE field gives int.class, so int
                    // parameters resolve to the same factory. Classes without TYPE get null here
                    // and are registered only under their own key.
                    if (parameterSerializerFactory.getPrimitiveParameterClass() != null) {
                        serializerFactories.put(parameterSerializerFactory.getPrimitiveParameterClass(),
                                parameterSerializerFactory);
                    }
                } catch (Exception e) {
                    // A failing entry is logged and skipped, and the remaining entries are still
                    // registered.
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
        }
    }

    @Override
    public void setSide(IFastServiceSideAware.Side side) {
        this.side = side;
    }

    public IFastServiceParameterSerializer[] getMethodParameterSerializers(Method method,
            IFastServiceTagProvider tagProvider) {
        Annotation[][] parametersAnnotations = method.getParameterAnnotations();
        Class[] parameters = method.getParameterTypes();
        // Indexed by parameter position. A slot stays null when no serializer could be found for
        // that parameter.
        IFastServiceParameterSerializer[] serializers = new IFastServiceParameterSerializer[parametersAnnotations.length];

        for (int i = 0; i < parametersAnnotations.length; i++) {
            try {
                Class parameterClass = parameters[i];
                IFastServiceParameterSerializer serializer =
                        getParameterSerializer(parameterClass, parametersAnnotations[i],
                                serializerFactories.get(parameterClass));

                // A missing serializer is only logged, with a new exception for its stack trace,
                // and the remaining parameters are still processed.
                if (serializer == null) {
                    GlobalSystem.getLogFacility().error()
                            .write(
                                    "Serializer of parameter #" + i + " (type=" + parameterClass + ") of method " +
                                            method + " is not found", new Exception());
                } else {
                    // The serializer is initialized with the declared parameter class and the
                    // shared tag provider before it is stored.
                    serializer.initialize(parameterClass, tagProvider);
                    serializers[i] = serializer;
                }
            } catch (Exception e) {
                // Any failure, including a factory's IllegalStateException, aborts preparation for
                // the whole method, and the method is named in the message.
                throw new IllegalArgumentException("Exception while preparing serializers for method " + method, e);
            }
        }

        return serializers;
    }

    protected IFastServiceParameterSerializer getParameterSerializer(Class<?> parameterClass,
            Annotation[] parameterAnnotations, IParameterSerializerFactory defaultFactory)
            throws InstantiationException, IllegalAccessException {
        IFastServiceParameterSerializer serializer = null;

        // Annotations are scanned in declaration order and each match overwrites the previous
        // result, so the last Field or Serializer annotation wins.
        for (Annotation annotation : parameterAnnotations) {
            if (annotation instanceof FastServiceAnnotations.Field) {
                FastServiceAnnotations.Field fieldAnnotation = (FastServiceAnnotations.Field) annotation;
                serializer =
                        FastServicePrimitiveSerializerFactory.createSerializer(parameterClass, fieldAnnotation.value());
            } else if (annotation instanceof FastServiceAnnotations.Serializer) {
                serializer = createSerializer((FastServiceAnnotations.Serializer) annotation);
            }
        }

        // The class-level default is used only when no parameter annotation produced a serializer.
        // If there is neither, null is returned.
        if (serializer == null && defaultFactory != null) {
            serializer = defaultFactory.createSerializer(parameterClass);
        }

        if (serializer instanceof IFastServiceSideAware) {
            ((IFastServiceSideAware) serializer).setSide(side);
        }

        return serializer;
    }

    protected static IFastServiceParameterSerializer createSerializer(FastServiceAnnotations.Serializer annotation)
            throws InstantiationException, IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor on the annotated
        // serializer class.
        IFastServiceParameterSerializer serializer = (IFastServiceParameterSerializer) annotation.value().newInstance();
        String configuration = annotation.configuration();
        // A non-empty configuration is parsed as XML and passed to initialize, which requires the
        // serializer to implement IInitializable or the cast fails.
        if (!configuration.isEmpty()) {
            ((IInitializable) serializer).initialize(new XMLData(configuration));
        }
        return serializer;
    }

    protected interface IParameterSerializerFactory {

        IFastServiceParameterSerializer createSerializer(Class<?> parameterClass);
    }

    /**
     * Default factory built from a DefaultSerializer entry. It ignores the requested parameter
     * class and creates a new serializer instance on every call.
     */
    private static class ClassParameterSerializerFactory implements IParameterSerializerFactory {

        private final Class<? extends IFastServiceParameterSerializer> serializerClass;
        private final String configuration;

        public ClassParameterSerializerFactory(FastServiceAnnotations.DefaultSerializer serializer) {
            this.serializerClass = serializer.serializer();
            this.configuration = serializer.configuration();
        }

        @Override
        public IFastServiceParameterSerializer createSerializer(Class<?> parameterClass) {
            try {
                IFastServiceParameterSerializer serializer = serializerClass.newInstance();
                if (!configuration.isEmpty()) {
                    ((IInitializable) serializer).initialize(new XMLData(configuration));
                }
                return serializer;
            } catch (Exception e) {
                // Checked reflection failures are rethrown unchecked, and
                // getMethodParameterSerializers wraps them again.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Default factory for a DefaultFieldSerializer entry. It binds a class to the configured field
     * name and delegates creation to FastServicePrimitiveSerializerFactory.
     */
    private static class PrimitiveParameterSerializer implements IParameterSerializerFactory {

        private String fieldName;
        private Class parameterClass;

        public PrimitiveParameterSerializer(FastServiceAnnotations.DefaultFieldSerializer serializer) {
            this.fieldName = serializer.field();
            this.parameterClass = serializer.clazz();
        }

        @Override
        public IFastServiceParameterSerializer createSerializer(Class<?> parameterClass) {
            // Passes the actual parameter class, so one factory serves both the wrapper and its
            // primitive.
            return FastServicePrimitiveSerializerFactory.createSerializer(parameterClass, fieldName);
        }

        public Class getParameterClass() {
            return parameterClass;
        }

        /**
         * Reads the static TYPE field reflectively. Any failure, such as the field being absent,
         * yields null.
         */
        public Class getPrimitiveParameterClass() {
            try {
                return (Class) ReflectionUtils.getField(parameterClass, "TYPE").get(null);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
