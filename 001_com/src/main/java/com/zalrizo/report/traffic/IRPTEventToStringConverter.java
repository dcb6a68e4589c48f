package com.zalrizo.report.traffic;

import com.zalrizo.report.RPTEvent;

/**
 * The interface defines methods for converting an event to {@link String}
 * in order to be displayed by instances of the {@link com.zalrizo.report.traffic.RPTTrafficElement}.
 * 
 */
public interface IRPTEventToStringConverter
    extends IRPTEventToStringConverterParameters
{
    /**
     * Identifies the converter.
     * @return the converter's identifier.
     */
    public Object getIdentifier();
    
    /**
     * Converts the specified event to a String with given parameters.
     * 
     * @param evt an event to convert.
     * @param parameters conversion parameters.
     * 
     * @return the converted String, or null if the event or parameters are considered invalid.
     */
    public String convertEvent(RPTEvent evt, IRPTEventToStringConverterParameters parameters);
}
