/*
 * Wraps a failure to load or instantiate a gate adapter, as raised by the factory.
 */
package com.zalrizo.report.gate.adapters;

import com.zalrizo.report.gate.RPTGateException;

public class RPTGateAdapterCreationException extends RPTGateException {

    private static final long serialVersionUID = 1L;

    public RPTGateAdapterCreationException(Throwable cause) {
        super(cause);
    }

}
