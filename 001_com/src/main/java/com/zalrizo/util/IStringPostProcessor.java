package com.zalrizo.util;

/**
 * Transforms a string after it has been produced.
 */
public interface IStringPostProcessor
{
    /**
     * Returns the transformed text; callers use the result in place of str.
     */
    public String process(String str);
}
