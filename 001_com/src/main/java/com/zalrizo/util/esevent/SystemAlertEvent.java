package com.zalrizo.util.esevent;

import com.zalrizo.eventsrvc.event.ESAdvancedEvent;

/**
 * Represents a error alert.  Used to fire general
 * system alerts that do not correlate to a specific action against
 * a resource.
 */
public class SystemAlertEvent extends ESAdvancedEvent {

    /** Property holding the alert id. */
    private static final String ALERT_ID_PROPERTY = "SystemAlertEventId";

    /** Property holding the data associated with the alert. */
    private static final String DATA_PROPERTY = "SystemAlertEventData";

    /**
     * Constructor for internal use only.  This constructor allows derived classes
     * to define a JMS type.
     * @param type JMS type.
     * @param alertId the alert id, may be <code>null</code>.
     */
    protected SystemAlertEvent(String type, String alertId) {
        // Passes 10 to the superclass along with the JMS type.
        super(type, 10);
        
        // A null id leaves the property unset, so getAlertId returns an empty string.
        if (alertId != null) {
            setAlertId(alertId);
        }
    }

    /**
     * Creates a new <code>SystemAlertEvent</code> with no alert id set.
     */
    public SystemAlertEvent() {}

    /**
     * Creates a new <code>SystemAlertEvent</code> with the specified alert id.
     *
     * @param alertId the alert id, may be <code>null</code>.
     */
    public SystemAlertEvent(String alertId) {
        // Same 10 as the protected constructor, but with no JMS type.
        super(10);
        
        if (alertId != null) {
            setAlertId(alertId);
        }
    }

    /**
     * Sets the alert id for this alert.
     *
     * @param alertId new alert id.
     */
    public void setAlertId(String alertId) {
        // Stored as an event property, so it travels with the event's properties.
        setProperty(ALERT_ID_PROPERTY, alertId);
    }

    /**
     * Gets the alert id for this alert.
     *
     * @return the alert id.
     */
    public String getAlertId() {
        // An unset id reads as an empty string.
        return getProperties().getPropertyStringValue(ALERT_ID_PROPERTY, "");
    }

    /**
     * This attribute is any extra information associated with the alert.
     *
     * @param data any data, can be <code>null</code>
     */
    public void setData(String data) {
        setProperty(DATA_PROPERTY, data);
    }

    /**
     * Returns any extra data associated with the alert.
     *
     * @return the data.
     */
    public String getData() {
        return getProperties().getPropertyStringValue(DATA_PROPERTY, "");
    }

    /**
     * Returns a string representation of this event:
     * <code>getAlertId() + ": " + getData()</code>, or only the alert id if the data is
     * <code>null</code>.
     *
     * @return the string representation.
     */
    public String toString() {
        // The null check only applies if getData can return null; with an empty string it falls
        // through and gives, for example, "id1: ".
        if (getData() == null) {
            return getAlertId();
        }

        return getAlertId() + ": " + getData();
    }
}
