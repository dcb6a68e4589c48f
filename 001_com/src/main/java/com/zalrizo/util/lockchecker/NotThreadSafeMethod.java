package com.zalrizo.util.lockchecker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method that should run on a single thread at any given time.
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NotThreadSafeMethod {
    // no attributes
}
