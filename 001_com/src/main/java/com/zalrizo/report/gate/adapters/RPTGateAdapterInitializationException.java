/*
 * Wraps a failure while setting up or tearing down a gate adapter, such as a failed connection.
 */
package com.zalrizo.report.gate.adapters;

import com.zalrizo.report.gate.RPTGateException;

public class RPTGateAdapterInitializationException extends RPTGateException {

    private static final long serialVersionUID = 1L;

    public RPTGateAdapterInitializationException(Throwable cause) {
        super(cause);
    }

}
