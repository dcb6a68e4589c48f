/*
 * Engine exception whose error-code tail is fixed by the static factory used to build it. Three of
 * the factories also attach the subscription XML that caused the error. getValueProvider exposes
 * that XML under the key "properties" as a one-line string. Because the constructor is protected,
 * code outside the package or subclasses has to create instances through the factories.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * Exception thrown when configuration properties are invalid.
 */
public class ELTInvalidConfigPropertiesException extends ELTEngineException
{
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1;

    /**
     * Error-code tails that the factories pass to the superclass; each one picks the error
     * reported.
     */
    protected static final String NO_CONNECTIONS_SPECIFIED = "NoConnectionsSpecified";
    protected static final String NO_EVENTS_SPECIFIED = "NoEventsSpecified";
    protected static final String WRONG_MESSAGE_FILTER_SPEC = "WrongMessageFilterSpec";
    protected static final String FILTERED_AND_DIRECT_SUBSCRIPTION_CONFLICT = "FilteredAndDirectSubscriptionConflict";
    protected static final String INPROCESS_SUBSCRIPTION_FOR_SENT_MSGS_IS_NOT_ALLOWED = "InprocessSubscriptionForSentMsgsIsNotAllowed";
        
    /**
     * The only parameter name the value provider answers; every other name yields null.
     */
    protected static final String KEY_PROPERTIES = "properties";

    /**
     * Xml for properties 
     */
    private XMLData data = null;

    protected ELTInvalidConfigPropertiesException(String errorCodeTail)
    {
        super(errorCodeTail);
    }

    public static ELTInvalidConfigPropertiesException createNoEventsSpecifiedException()
    {
        return new ELTInvalidConfigPropertiesException(NO_EVENTS_SPECIFIED);
    }

    public static ELTInvalidConfigPropertiesException createNoConnectionsSpecifiedException()
    {
        return new ELTInvalidConfigPropertiesException(NO_CONNECTIONS_SPECIFIED);
    }
    
    public static ELTInvalidConfigPropertiesException createWrongMessageFilterSpec(XMLData subscriptionProperties)
    {
        ELTInvalidConfigPropertiesException ex = 
            new ELTInvalidConfigPropertiesException(WRONG_MESSAGE_FILTER_SPEC);
        // Written straight after construction. The two factories that take no XML leave data null,
        // so their provider always returns null.
        ex.data = subscriptionProperties;
        return ex;
    }

    public static ELTInvalidConfigPropertiesException createFilteredAndDirectSubscriptionConflict(XMLData subscriptionProperties)
    {
        ELTInvalidConfigPropertiesException ex = 
            new ELTInvalidConfigPropertiesException(FILTERED_AND_DIRECT_SUBSCRIPTION_CONFLICT);
        ex.data = subscriptionProperties;
        return ex;
    }

    public static ELTInvalidConfigPropertiesException createInprocessSubscriptionForSentMsgsIsNotAllowed(XMLData subscriptionProperties)
    {
        ELTInvalidConfigPropertiesException ex = 
            new ELTInvalidConfigPropertiesException(INPROCESS_SUBSCRIPTION_FOR_SENT_MSGS_IS_NOT_ALLOWED);
        ex.data = subscriptionProperties;
        return ex;
    }
    
    public IValueProvider getValueProvider()
    {
        // Reads data each time it is asked, not once when the provider is created.
        return new IValueProvider()
        {
            public Object getValue(Object parameter)
            {
                // A null parameter throws NullPointerException, because equals is called on the
                // argument itself.
                if (parameter.equals(KEY_PROPERTIES) && data != null)
                {
                    // For example, "properties" on an exception from createWrongMessageFilterSpec
                    // returns that subscription XML printed on one line.
                    return data.stringValue(XMLData.FORMAT_ONE_LINE);
                }
                return null;
            }
        };
    }
}
