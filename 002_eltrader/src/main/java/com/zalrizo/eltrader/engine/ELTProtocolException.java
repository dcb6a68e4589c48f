/*
 * Checked exception for protocol errors that stores an optional original exception in its own
 * field, read back with getOriginalException. That exception is not passed to the Exception
 * constructor.
 */
package com.zalrizo.eltrader.engine;

/**
 * Protocol exception that can carry the original exception.
 */   
public class ELTProtocolException extends Exception   {
	private static final long serialVersionUID = 1L;
    private Throwable originalException;
    
    public ELTProtocolException() {
        // Leaves both the message and the original exception null.
        this(null, null);
    }

    public ELTProtocolException(String message) {
        this(message, null);
    }

    public ELTProtocolException(String message, Throwable originalException) {
        super(message);
        this.originalException = originalException;
    }
    
    public Throwable getOriginalException()    {
        return originalException;
    }
}
