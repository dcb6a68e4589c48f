package com.zalrizo.util;

/**
 * Pooled object that is set up again each time it is handed out.
 */
public interface IReusable
{
    /**
     * Called each time the object is handed out; initArgument prepares it for that use.
     */
    public void reinit(Object initArgument);
}
