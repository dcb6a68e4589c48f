/*
 * Checked exception whose message quotes either the unregistered event type name or the event
 * class name.
 */
package com.zalrizo.eventsrvc.extern;

public class ESExtEventTypeNotRegisterException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ESExtEventTypeNotRegisterException(String eventType)
    {
        super("Event type: \"" + eventType + "\" not reguster as an exportable event!");
    }

    public ESExtEventTypeNotRegisterException(Class eventClass)
    {
        super("Event class: \"" + eventClass.getName() + "\" not reguster as an exportable event!");
    }

}
