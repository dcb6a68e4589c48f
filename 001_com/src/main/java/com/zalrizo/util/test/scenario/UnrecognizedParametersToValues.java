package com.zalrizo.util.test.scenario;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class level marker for scenarios whose unrecognized action parameters are put into the context values
 * instead of the action parameters.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UnrecognizedParametersToValues {
}
