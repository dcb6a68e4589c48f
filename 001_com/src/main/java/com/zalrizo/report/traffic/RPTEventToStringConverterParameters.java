/*
 * Holds converter parameters as a serializable map from name to value. The map is filled at
 * construction, either from parallel name and value arrays or from another instance, and
 * afterwards is only read through lookups, the name list and toString.
 */
package com.zalrizo.report.traffic;

import com.zalrizo.util.UtilityFunctions;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The class implements a set of parameters for converter.
 * 
 */
public class RPTEventToStringConverterParameters implements IRPTEventToStringConverterParameters, Serializable
{
    private static final long serialVersionUID = 1L;
    
    private HashMap parameterMap = new HashMap(10); // key is string
    
    public RPTEventToStringConverterParameters()
    {
    
    }
    
    public RPTEventToStringConverterParameters(RPTEventToStringConverterParameters parameters)
    {
        this();
        // The new instance shares the other instance's map object rather than copying its entries.
        parameterMap = parameters.parameterMap;
    }
    
    /**
     * 
     * @param names can be null.
     * @param values can be null.
     */
    public RPTEventToStringConverterParameters(String[] names, String[] values)
    {
        this();
        // If either array is null, no parameters are set. Otherwise the lengths must match, so
        // names {a, b} with values {x} throws; a repeated name keeps the value at its last index.
        if((names != null) && (values != null)){
            if(names.length != values.length){
                throw new IllegalArgumentException("Number of parameters names and values should be equal");
            }
            for(int i = 0; i < names.length; i++){
                parameterMap.put(names[i], values[i]);
            }
        }
    }
    
    /** (non-Javadoc)
     * @see com.zalrizo.report.traffic.IRPTEventToStringConverterParameters#getParameterNames()
     */
    public String[] getParameterNames()
    {
        return UtilityFunctions.toStringArray(parameterMap.keySet().toArray());
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.traffic.IRPTEventToStringConverterParameters#getParameter(java.lang.String)
     */
    public String getParameter(String name)
    {
        return (String) parameterMap.get(name);
    }

    public String toString()
    {
        return parameterMap.toString();
    }
    
}
