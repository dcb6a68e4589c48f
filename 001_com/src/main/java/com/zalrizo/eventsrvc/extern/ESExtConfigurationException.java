/*
 * Message-only subtype of ESExtException, so catching ESExtException also catches it.
 */
package com.zalrizo.eventsrvc.extern;

public class ESExtConfigurationException extends ESExtException
{
    private static final long serialVersionUID = 1L;

    public ESExtConfigurationException(final String message)
    {
        super(message);
    }
}
