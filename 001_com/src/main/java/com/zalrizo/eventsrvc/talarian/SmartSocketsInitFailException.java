/*
 * Checked exception thrown by `ESSmartSockets.initialize` and caught in the broker constructor,
 * carrying either a message or the underlying cause.
 */
package com.zalrizo.eventsrvc.talarian;

public class SmartSocketsInitFailException extends Exception
{

    private static final long serialVersionUID = 1L;

    public SmartSocketsInitFailException()
    {
        super();
    }

    public SmartSocketsInitFailException(String message)
    {
        super(message);
    }

    public SmartSocketsInitFailException(Throwable cause)
    {
        super(cause);
    }

}
