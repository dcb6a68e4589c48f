package com.zalrizo.util.esevent;

import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.JMSDestinationNameFactory;
import com.zalrizo.jms.exception.JMSUnsupportedProviderException;
import com.zalrizo.util.GlobalSystem;

/**
 * Provides JMS specific utilities for the "GlobalSystem".
 */
public final class GlobalSystemJMSUtil {
    
    // String constants for event alert destinations
    private static final String SYSTEM_ALERT_EVENTS_NAME = "SystemAlertEvents";
    /**
     * Together with "GlobalSystem", these names form the fixed alert and error destinations.
     */
    private static final String SEVERE_SYSTEM_ERROR_EVENTS_NAME = "SevereSystemErrorEvents";
    
    private static final int CODE_ZERO = 0;
    private static final int CODE_ONE = 1;
    private static final int CODE_TWO = 2;
    
    // destination builder
    private static JMSDestinationNameBuilder destinationNameBuilder;
    
    // destination names
    private static String systemAlertDestination;
    private static String systemErrorDestination;
    
    /**
     * Initializes "GlobalSystemJMSUtil".
     * 
     * @exception JMSUnsupportedProviderException if topic destination name factory is not supported
     */
    public static final void initialize()
                                            throws JMSUnsupportedProviderException {
        initialize(GlobalSystem.getTopicDestinationNameFactory());
    }
    
    /**
     * Specify to use an alternative DestinationNameFactory.
     * 
     * @param destinationNameFactory JMSDestinationNameFactory
     * @exception JMSUnsupportedProviderException if topic destination name factory is not supported
     */
    public static final void initialize(JMSDestinationNameFactory destinationNameFactory)
                                                                                             throws JMSUnsupportedProviderException {
        // Static state is replaced on every call. Until initialize runs, the getters return null
        // and getAlertMessageDestination throws NullPointerException.
        destinationNameBuilder = new JMSDestinationNameBuilder(destinationNameFactory);

        // create destination for system alert events
        systemAlertDestination = destinationNameBuilder.buildDestinationName(new Object[] {
                "GlobalSystem",
                SYSTEM_ALERT_EVENTS_NAME
        });

        // create destination for system error events
        systemErrorDestination = destinationNameBuilder.buildDestinationName(new Object[] {
                "GlobalSystem",
                SEVERE_SYSTEM_ERROR_EVENTS_NAME
        });
    }
    
    /**
     * Returns the JMS destination name for all <code>SystemAlertEvents</code>.
     * @return the destination name
     */
    public static final String getSystemAlertDestination() {
        // Null until initialize has been called.
        return systemAlertDestination;
    }
    
    /**
     * Returns the JMS destination name for all <code>SevereSystemErrorEvent</code>.
     * @return the destination name
     */
    public static final String getSystemErrorDestination() {
        // Null until initialize has been called.
        return systemErrorDestination;
    }
    
    /**
     * Returns the JMS destination used to send all messages with the
     * specified <b>domain</b> and <b>alertId</b>.
     *
     * @param domain the domain of the <code>SystemAlertEvent</code>.
     * @param alertId the alertId of the <code>SystemAlertEvent</code>.
     *
     * @return Returns the JMS destination used to send all messages with
     * the specified <b>domain</b> and <b>alertId</b>.
     */
    public static final String getAlertMessageDestination(String domain, String alertId) {
        // Builds a fresh name on each call. Domain and alertId are passed in that order, and order
        // matters to the builder.
        return destinationNameBuilder.buildDestinationName(new Object[] {
                domain,
                alertId
        });
    }

}
