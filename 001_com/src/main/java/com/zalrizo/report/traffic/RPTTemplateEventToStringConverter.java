package com.zalrizo.report.traffic;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.text.TextFormatter;

/**
 * This class represents an implementation of the {@link com.zalrizo.report.traffic.IRPTEventToStringConverter}
 * which use the Text Formatter facility for translating event. 
 * 
 * For instance your event object (which is event's source) may implement
 * IValueFilller and returns values for parameters of the converter. Given the template
 * <code>"Folder {Service} is monitored."</code>, the converter ({@link TextFormatter})
 * will use values from the IValueFiller to substitute the {Service} parameter.
 * 
 */
public abstract class RPTTemplateEventToStringConverter
    extends RPTEventToStringConverterBase
{
    /**
     * An engine of the text formatter which allow to put values into the passed templates,
     * see {@link TextFormatter} for more information.
     */
    protected TextFormatter formatter_ = new TextFormatter();

    /**
     * Constructs a converter with the given identifier.
     * 
     * @param id the converter's identifier.
     */
    public RPTTemplateEventToStringConverter(Object id)
    {
        super(id);
    }

    /** 
     * Converts given event to a String using the template which is defined for the event 
     * with the {@link #getTemplateString(RPTEvent, IRPTEventToStringConverterParameters)} method.
     * <p> 
     * Substitution of values is performed for the the template with the {@link #getValueFiller(RPTEvent)}
     * method.
     *  
     * @see com.zalrizo.report.traffic.IRPTEventToStringConverter#convertEvent(com.zalrizo.report.RPTEvent, com.zalrizo.report.traffic.IRPTEventToStringConverterParameters)
     */
    public String convertEvent(RPTEvent evt,
        IRPTEventToStringConverterParameters parameters)
    {
        String template = getTemplateString(evt, parameters);
        // A null template means no message, which RPTTrafficElement treats as "do not show this
        // event".
        return (template != null) ? generateString(template, getValueFiller(evt)) : null;
    }
    
    /**
     * Generates the representation string according to the template replacing parameters to
     * values from the valueFiller.
     * 
     * @param template a string with formal parameters.
     * @param valueFiller an object providing values for the template's parameters.
     * 
     * @return string representation.
     */
    protected String generateString(String template, IValueFiller valueFiller)
    {
        // Without a value filler the template is returned unchanged, placeholders included.
        return (valueFiller != null) 
                ? formatter_.format(template, valueFiller)
                : template;
    }
    
    /**
     * Takes the template using which the event should be translated to text.
     * 
     * @param evt the event object which is going to be translated.
     * @param parameters configuration parameters.
     * 
     * @return the template string or null.
     */
    protected abstract String getTemplateString(RPTEvent evt,
        IRPTEventToStringConverterParameters parameters);
    
    /**
     * Takes an IValueFiller which provide values for the template string returned by
     * the {@link #getTemplateString(RPTEvent, IRPTEventToStringConverterParameters)} method.
     * 
     * @param evt the event object which is going to be translated.
     * 
     * @return the value filler, or null to use the template as is.
     */
    protected abstract IValueFiller getValueFiller(RPTEvent evt);
}
