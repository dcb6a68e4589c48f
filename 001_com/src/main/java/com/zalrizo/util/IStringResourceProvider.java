package com.zalrizo.util;

/**
 * Gives the text stored under an identifier, or null when there is none.
 */
public interface IStringResourceProvider
{
    /**
     * Returns null when nothing is stored under identifier, so callers must check.
     */
    public String getStringResource(String identifier);
}
