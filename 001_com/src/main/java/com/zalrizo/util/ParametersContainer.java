/*
 * Holds named Value parameters in a hash map and reads them back by name. The map is filled either
 * from parallel name and value arrays or by copying another IParametersContainer. Equality and
 * hashing follow the stored names and values. mergeParameters builds a new container from two
 * others, taking each value from the override unless it is missing there.
 */
package com.zalrizo.util;

import com.zalrizo.util.value.Value;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ParametersContainer implements IParametersContainer
{
    /**
     * Pairs names[i] with values[i]. Arrays of unequal length throw, and a repeated name keeps the
     * value paired with its last occurrence.
     */
    public ParametersContainer(String[] parameterNames, Value[] parameterValues)
    {
        if (parameterNames.length != parameterValues.length)
            throw new IllegalArgumentException();
        for (int i = 0; i < parameterNames.length; i++)
            parameters.put(parameterNames[i], parameterValues[i]);
    }

    public ParametersContainer(IParametersContainer parameters)
    {
        // A null source gives an empty container.
        if (parameters != null)
        {
            String[] paramNames = parameters.getAllParameterNames();
            for (int i = 0; i < paramNames.length; i++)
                this.parameters.put(paramNames[i], parameters.getParameterValue(paramNames[i]));
        }
    }

    public String[] getAllParameterNames()
    {
        // Names come out in hash map order, not the order in which they were added.
        return (String[])parameters.keySet().toArray(new String[parameters.size()]);
    }

    public Value getParameterValue(String name)
    {
        return (Value)parameters.get(name);
    }

    @Override
    public int hashCode()
    {
        return parameters.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof IParametersContainer))
            return false;

        IParametersContainer that = (IParametersContainer) obj;
        String[] paramNames = getAllParameterNames();
        // Arrays.equals compares position by position, so both containers must report the same
        // names in the same order.
        if (!Arrays.equals(paramNames, that.getAllParameterNames()))
            return false;
        for (int i = 0; i < paramNames.length; i++)
        {
            if (!getParameterValue(paramNames[i]).equals(that.getParameterValue(paramNames[i])))
                return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return parameters.toString();
    }

    public static IParametersContainer mergeParameters(IParametersContainer source, IParametersContainer override)
    {
        // grab union of params
        String[] paramNames = UtilityFunctions.uniteArrays(source.getAllParameterNames(), override.getAllParameterNames());
        Value[] paramValues = new Value[paramNames.length];
        for (int i = 0; i < paramNames.length; i++)
        {
            // grab from overrides first, if defined
            Value paramValue = override.getParameterValue(paramNames[i]);
            if (paramValue == null)
                paramValue = source.getParameterValue(paramNames[i]);
            paramValues[i] = paramValue;
        }
        return new ParametersContainer(paramNames, paramValues);
    }

    private Map parameters = new HashMap();   // String param name => Value
    private static final long serialVersionUID = 1L;
}
