/*
 * Reports a cycle among field dependencies and carries the names along it, e.g. [A, B, A] when A
 * depends on B and B depends on A. Its value provider gives that chain as text under a single
 * macro name.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;

public class RDFieldCyclicDependenciesException extends Exception
{
    private static final long serialVersionUID = 1L;

    private Object [] chain = null;

    public RDFieldCyclicDependenciesException(Object [] chain)
    {
        this.chain = chain;
    }

    public Object [] getCyclicDependenciesChain()
    {
        return chain;
    }

    public IValueProvider getValueProvider()
    {
        return new IValueProvider()
        {
            public Object getValue(Object macroName)
            {
                // Any other macro name gives null, and a null macroName throws
                // NullPointerException here.
                if (macroName.equals("cyclicDependenciesChain"))
                {
                    return UtilityFunctions.objectArrayToString(getCyclicDependenciesChain());
                }
                else
                {
                    return null;
                }
            }
        };
    }
}
