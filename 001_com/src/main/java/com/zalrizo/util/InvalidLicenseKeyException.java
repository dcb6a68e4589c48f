package com.zalrizo.util;

/**
 * Use beyond what the licence allows.
 */
public class InvalidLicenseKeyException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so methods that throw it need not declare it.
     */
    public InvalidLicenseKeyException(String message)
    {
        super(message);
    }
}
