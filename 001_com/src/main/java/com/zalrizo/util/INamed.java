/*
 * Declares getName for objects that expose a name.
 */
package com.zalrizo.util;

public interface INamed
{
    public String getName();
}
