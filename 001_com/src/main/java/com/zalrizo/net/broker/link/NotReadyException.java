package com.zalrizo.net.broker.link;

import java.io.IOException;

/**
 * A link cannot send or receive for now (not connected, queue full); the call may be tried again
 * later.
 */
public class NotReadyException extends IOException
{
    private static final long serialVersionUID = 1L;

    public NotReadyException(String message)
    {
        super(message);
    }

    /**
     * Keeps a failure that made the link not ready.
     */
    public NotReadyException attach(Throwable cause)
    {
        // Kept as suppressed rather than as the cause, so one exception can carry several
        // failures, one per server tried.
        addSuppressed(cause);
        return this;
    }
}
