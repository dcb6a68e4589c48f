/*
 * Holds shared FAST constants, a process-wide replaceable error handler that both handleError
 * overloads forward to, and a counter for generated names.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.error.ErrorCode;
import com.zalrizo.protocol.fast.error.IErrorHandler;

/**
 * Global Fast-related constants
 */
public final class Global {
    public static final String DEFAULT_XML_HEADER = "<?xml version=\"1.0\"?>\n";

    public static final String FIELD_TEMPLATE_ID = "TemplateId";
    public static final String FIELD_CLEAR_DICTIONARY = "ClearDictionaryFlag";

    private static IErrorHandler errorHandler = IErrorHandler.DEFAULT;
    // counter for generating unique implicit names
    private static int implicitNameCounter = (int) (System.currentTimeMillis() % 10000);

    /**
     * Rejects null, so handleError can call the handler without a check.
     */
    public static void setErrorHandler(IErrorHandler errorHandler) {
        if (errorHandler == null) {
            throw new NullPointerException();
        }
        Global.errorHandler = errorHandler;
    }

    public static void handleError(ErrorCode code, String message) {
        errorHandler.error(code, message);
    }

    public static void handleError(ErrorCode code, String message, Throwable cause) {
        errorHandler.error(code, message, cause);
    }

    /**
     * Appends the counter, then increments it: type "seq" with counter 42 gives "seq@42" and
     * leaves 43. The counter starts from the clock modulo 10000.
     */
    public static String createImplicitName(String type) {
        return new String(type + "@"
                + (implicitNameCounter++));
    }

    private Global() {}
}
