/*
 * Carries an error code for data feed adapter failures: the no-argument constructor marks it
 * unknown, and the two factories set the server-interaction or not-connected code.
 * getValueProvider only delegates to the base class.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.IValueProvider;

/**
 * Indicates an error in a data feed adapter. 
 */
public class RDAdapterException extends RDException {
    
    private static final long serialVersionUID = 1L;

    public static final String UNKNOWN_ERROR = "UnknownError";
    
    public static final String SERVER_INTERACTION_ERROR = "ServerInteractionError";
    
    public static final String NOT_CONNECTED_ERROR = "NotConnectedError";
    
    private static final String ERROR_LABEL = "error";

    public RDAdapterException() {
        setErrorCode(UNKNOWN_ERROR);
    }
    
    /**
     * Sets no error code itself, so the code is whatever RDException's cause constructor leaves.
     */
    public RDAdapterException(Throwable cause) {
        super(cause);
    }
    
    public static RDAdapterException createServerInteractionException(Throwable cause) {
        RDAdapterException res = new RDAdapterException(cause);
        res.setErrorCode(SERVER_INTERACTION_ERROR);
        return res;
    }

    public static RDAdapterException createNotConnectedException() {
        RDAdapterException res = new RDAdapterException();
        res.setErrorCode(NOT_CONNECTED_ERROR);
        return res;
    }
    
    @Override
    public IValueProvider getValueProvider() {
        return super.getValueProvider();
    }

}
