package com.zalrizo.util;

import java.io.FileNotFoundException;

/**
 * Base of the infrastructure exceptions: the message is read by key (class name and error code)
 * from the message resource of this class, and subclasses fill its placeholders through
 * getValueProvider.
 */
public class InfraException extends ExceptionBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Set once by the static block; protected so subclasses can read it when building their own
     * messages.
     */
    protected static IStringResourceProvider MessageProvider_;

    /**
     * When the resource file is missing, falls back to a provider built without one, so class
     * loading still succeeds.
     */
    static
    {
        try
        {
            MessageProvider_ = new CheckedResourceMessageProvider(InfraException.class);
        }
        catch (FileNotFoundException ex)
        {
            MessageProvider_ = new CheckedResourceMessageProvider();
        }
    }

    public InfraException()
    {
    }

    public InfraException(String errorCode)
    {
        super(errorCode);
    }

    public InfraException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public InfraException(Throwable cause)
    {
        super(cause);
    }

    @Override
    protected IStringResourceProvider getMessageProvider()
    {
        // Every instance shares the provider set up at class loading; a subclass with its own
        // message resource overrides this method.
        return MessageProvider_;
    }
}
