package com.zalrizo.report.traffic;

/**
 * The interface declares behavior for classes which provide convertion parameters
 * for an {@link IRPTEventToStringConverter}.
 * 
 */
public interface IRPTEventToStringConverterParameters
{
    /**
     * Returns names of parameters.
     * @return names or an empty array.
     * 
     */
    public String[] getParameterNames();
    
    /**
     * Returns a value of parameter defined by the specified name.
     * 
     * @param name the parameter's name
     * @return the parameter's value
     */
    public String getParameter(String name);
}
