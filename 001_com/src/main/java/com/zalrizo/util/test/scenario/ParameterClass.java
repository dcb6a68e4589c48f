package com.zalrizo.util.test.scenario;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Annotation for {@link IScenarioAction} implementation class. Allows one to define scenario action parameters class
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterClass {

    /**
     * The class must have a no-arg constructor, because perform instantiates it.
     */
    public Class value();
}
