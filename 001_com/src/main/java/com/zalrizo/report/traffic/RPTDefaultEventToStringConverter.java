package com.zalrizo.report.traffic;

import com.zalrizo.report.RPTEvent;

/**
 * The class implements the default strategy of converting {@link RPTEvent}s
 * and displaying them, e.g. the "Event received" string for any input event.
 * 
 * Possible parameters:
 * {@link #PARAMETER_NAME_EVENT_RECEIVED} - this string will be returned on each
 * an event. If there are several different events have this one parameter, they
 * will be all displayed with the same string repeatedly, which may result in
 * the confusing display.
 * 
 */
public class RPTDefaultEventToStringConverter 
    extends RPTEventToStringConverterBase
{
    /**
     * Name of the parameter which defines the message for any event received.
     */
    protected static final String PARAMETER_NAME_EVENT_RECEIVED = 
        "Message for any event received";
    
    /**
     * The default value of the convertion parameter 
     * {@link #PARAMETER_NAME_EVENT_RECEIVED}.
     */
    protected static final String PARAMETER_VALUE_EVENT_RECEIVED = "Event received";
    
    //defined names of parameters
    private static final String[] PARAMETER_NAMES = 
        new String[]{PARAMETER_NAME_EVENT_RECEIVED};

    /**
     * Constructs the converter.
     * 
     * @param id the converter's identifier.
     */
    public RPTDefaultEventToStringConverter(Object id)
    {
        super(id);
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.traffic.IRPTEventToStringConverterParameters#getParameterNames()
     */
    public String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.traffic.IRPTEventToStringConverterParameters#getParameter(java.lang.String)
     */
    public String getParameter(String name)
    {
        // Only the single known parameter name has a value; every other name, including null,
        // yields null.
        return PARAMETER_NAME_EVENT_RECEIVED.equals(name) 
                ? PARAMETER_VALUE_EVENT_RECEIVED
                : null;
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.traffic.IRPTEventToStringConverter#convertEvent(com.zalrizo.report.RPTEvent, com.zalrizo.report.traffic.IRPTEventToStringConverterParameters)
     */
    public String convertEvent(RPTEvent evt,
        IRPTEventToStringConverterParameters parameters)
    {
        // Passed parameters take precedence even if they lack the message entry, in which case
        // null is returned and the event is not shown; the built-in default is used only when
        // parameters are null.
        return parameters != null
            ? parameters.getParameter(PARAMETER_NAME_EVENT_RECEIVED)
            : getParameter(PARAMETER_NAME_EVENT_RECEIVED);
    }
}
