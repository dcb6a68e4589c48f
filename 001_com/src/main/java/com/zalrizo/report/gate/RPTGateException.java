/*
 * Base exception for the gate package's errors, built only from a wrapped cause.
 */
package com.zalrizo.report.gate;

import com.zalrizo.report.RPTException;

public class RPTGateException extends RPTException {

    private static final long serialVersionUID = 1L;

    public RPTGateException(Throwable cause) {
        super(cause);
    }

}
