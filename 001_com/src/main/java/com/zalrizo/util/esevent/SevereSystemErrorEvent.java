package com.zalrizo.util.esevent;

import com.zalrizo.eventsrvc.event.ESAdvancedEvent;

/**
 * A severe system error event.  Used to fire high level severe system errors that could potentially
 * lead to system failures.  The information that an event contains is:<br>
 * <ul>
 * <li>data</li>
 * <li>errorMessage</li>
 * <li>errorSeverity.</li>
 * </ul>
 */
public class SevereSystemErrorEvent extends ESAdvancedEvent {
    /** Severe system error event data. */
    private static final String DATA_PROPERTY = "SevereSystemErrorEventData";

    /** Severe system error event error message. */
    private static final String MESSAGE_PROPERTY = "SevereSystemErrorEventMessage";

    /** Severe system error event error severity. */
    private static final String SEVERITY_PROPERTY = "SevereSystemErrorEventSeverity";

    /**
     * Set the error message.
     *
     * @param error the error string.
     */
    public void setErrorMessage(String error) {
        // Stored as an event property rather than a field, so it travels with the event's
        // properties.
        setProperty(MESSAGE_PROPERTY, error);
    }

    /**
     * Return the error message.
     *
     * @return the error message.
     */
    public String getErrorMessage() {
        // An unset message reads as an empty string.
        return getProperties().getPropertyStringValue(MESSAGE_PROPERTY, "");
    }

    /**
     * Set the error severity.
     *
     * @param severity the severity string.
     */
    public void setErrorSeverity(String severity) {
        setProperty(SEVERITY_PROPERTY, severity);
    }

    /**
     * Return the error severity.
     *
     * @return the error severity.
     */
    public String getErrorSeverity() {
        return getProperties().getPropertyStringValue(SEVERITY_PROPERTY, "");
    }

    /**
     * Set the data related to the error.
     *
     * @param data the error data string.
     */
    public void setData(String data) {
        setProperty(DATA_PROPERTY, data);
    }

    /**
     * Return the data related to the error.
     *
     * @return the error data.
     */
    public String getData() {
        return getProperties().getPropertyStringValue(DATA_PROPERTY, "");
    }

    /**
     * Provides a String representation of this Severe System Event. This String contains the
     * <code>errorSeverity</code> followed by : and the <code>errorMessage</code>, and also the
     * <code>data</code> if not empty.
     *
     * @return String representation of this Severe System Event.
     */
    public String toString() {
        // Data that is null, empty or only whitespace is left out. For example, severity "HIGH",
        // message "disk" and data "  " give "HIGH: disk".
        if ((getData() == null) || (getData().trim().length() == 0)) {
            return getErrorSeverity() + ": " + getErrorMessage();
        } else {
            return getErrorSeverity()
                   + ": "
                   + getErrorMessage()
                   + " - "
                   + getData();
        }
    }
}
