/*
 * Gate-level exception that wraps the cause of a failed event conversion.
 */
package com.zalrizo.report.gate;

public class RPTEventConversionException extends RPTGateException {

    private static final long serialVersionUID = 1L;

    public RPTEventConversionException(Throwable cause) {
        super(cause);
    }

}
