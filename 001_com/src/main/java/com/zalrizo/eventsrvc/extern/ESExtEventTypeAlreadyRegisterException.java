/*
 * Checked exception whose message quotes the event type name that was already registered.
 */
package com.zalrizo.eventsrvc.extern;

public class ESExtEventTypeAlreadyRegisterException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ESExtEventTypeAlreadyRegisterException(String eventType)
    {
        super("Event type: \"" + eventType + "\" already register as an exportable event!");
    }
}
