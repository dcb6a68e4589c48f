/*
 * Base checked exception for this package; the no-argument form carries neither message nor cause.
 */
package com.zalrizo.eventsrvc.extern;

public class ESExtException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ESExtException()
    {

    }

    public ESExtException(final String message)
    {
        super(message);
    }


    public ESExtException(final Throwable cause)
    {
        super(cause);
    }
}
