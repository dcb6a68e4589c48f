package com.zalrizo.util;

/**
 * Work run when the system initializes.
 */
public interface IInitializer
{
    /**
     * Declares Exception, so each initializer can throw checked exceptions without wrapping them.
     */
    public void initialize() throws Exception;
}
