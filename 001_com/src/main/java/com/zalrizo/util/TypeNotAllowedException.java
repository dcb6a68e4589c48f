package com.zalrizo.util;

/**
 * Throwable in case of using prohibited type of data.
 *
 */
public class TypeNotAllowedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Leaves the message null; only subclasses can call it.
     */
    protected TypeNotAllowedException() {
        super();
    }

    public TypeNotAllowedException(String className) {
        super("You cannot use objects of this class: " + className
                + " here.");
    }

}
