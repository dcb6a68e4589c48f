/*
 * Unchecked exception reporting that a named property could not be found, with the name in its
 * message.
 */
package com.zalrizo.util;

public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException() {
        // noop
    }

    public NoSuchPropertyException(final String propName) {
        super("No property was found for: " + propName + '.');
    }
}
