/*
 * ESExtException subtype. ESExtEventBroker uses its cause constructor to wrap any ESExtException
 * raised while getting a topic handler.
 */
package com.zalrizo.eventsrvc.extern;

public class ESExtIllegalTopicFormatException extends ESExtException
{
    private static final long serialVersionUID = 1L;

    public ESExtIllegalTopicFormatException()
    {
        super();
    }

    public ESExtIllegalTopicFormatException(final String message)
    {
        super(message);
    }

    public ESExtIllegalTopicFormatException(final Throwable cause)
    {
        super(cause);
    }
}
