/*
 * A serializable container: the names from getAllParameterNames are the keys getParameterValue
 * takes.
 */
package com.zalrizo.util;

import com.zalrizo.util.value.Value;

import java.io.Serializable;

/**
 * Named parameter values.
 */
public interface IParametersContainer extends Serializable
{
    public String[] getAllParameterNames();

    public Value getParameterValue(String name);
}
