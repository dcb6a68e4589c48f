/*
 * Declares the runtime annotations that map a service interface onto messages. They give a command
 * code per method, message field names for parameters or methods, a serializer class with optional
 * configuration, and interface-level defaults. Both interface-level defaults are repeatable, each
 * with a list annotation that holds them when one is applied more than once.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务接口注解
 */
public class FastServiceAnnotations
{
    /**
     * 注解在接口方法声明上,指出方法的命令字.
     */
    @Target( { ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Command
    {
        // The method's command code, read at runtime.
        int value();
    }

    /**
     * 指出参数或者字段在报文中的名称.
     */
    @Target( { ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Field
    {
        // Applies to a parameter or to a method.
        String value();
    }

    /**
     * 注解参数或方法所使用的序列化类.
     */
    @Target( { ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Serializer
    {
        // The class must implement IFastServiceParameterSerializer; the compiler enforces the
        // bound.
        Class<? extends IFastServiceParameterSerializer> value();
        
        // Optional serializer configuration text, empty unless given.
        String configuration() default "";
    }

    /**
     * 注解在接口上,加上命令字序列化器默认配置,即,接口的所在方法都可以使用此默认序列化配置
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @Repeatable(DefaultSerializerList.class)
    public @interface DefaultSerializer
    {
        Class<? extends IFastServiceParameterSerializer> serializer();

        Class clazz();
        
        /**
         * Empty unless set, like the per-parameter configuration.
         */
        String configuration() default "";
    }

    /**
     * 多个DefaultSerializer注解的容器
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DefaultSerializerList
    {
        /**
         * Filled by the compiler when DefaultSerializer is repeated on one type.
         */
        DefaultSerializer[] value();
    }

    /**
     * 可以注解在接口上,那么声明在此接口中所有方法声明中存在指定类型的参数将会使用此类型上注解的序列化器进行序列化
     * 
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @Repeatable(DefaultFieldSerializerList.class)
    public @interface DefaultFieldSerializer
    {
        String field();

        Class clazz();
    }

    /**
     * 多个DefaultFieldSerializer注解的容器
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DefaultFieldSerializerList
    {
        /**
         * Filled by the compiler when DefaultFieldSerializer is repeated on one type.
         */
        DefaultFieldSerializer[] value();
    }
}
