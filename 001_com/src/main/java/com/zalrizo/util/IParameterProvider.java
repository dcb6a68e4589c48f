package com.zalrizo.util;

import java.util.Collection;

/**
 * Tells the identifiers of the parameters (fields) an object depends on.
 */
public interface IParameterProvider
{
    /**
     * Adds the parameter identifiers to the given collection and returns it.
     */
    public <C extends Collection<Object>> C getParameterIds(C collection);
}
