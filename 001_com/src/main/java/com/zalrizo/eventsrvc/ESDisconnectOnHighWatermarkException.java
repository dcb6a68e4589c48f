/*
 * A distinct ESException subtype that carries only a message.
 */
package com.zalrizo.eventsrvc;

public class ESDisconnectOnHighWatermarkException extends ESException
{
    private static final long serialVersionUID = 1L;

    public ESDisconnectOnHighWatermarkException(String msg)
    {
        super(msg);
    }
}
