/*
 * Converts events to SmartSockets messages and back. The topic becomes the message destination, in
 * `/` form. The event type goes in the `EVENT_TYPE_ID` field and the exportable data in `DATA`.
 * `eventToExtern` serves the broker's `publish`, and `eventToInternal` serves the subscriber
 * wrapper when a message arrives. Both use the same field names, so a message built by one can be
 * read by the other.
 */
package com.zalrizo.eventsrvc.talarian;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.extern.ESExtEventTypeNotRegisterException;
import com.zalrizo.eventsrvc.extern.ESExtIllegalTopicFormatException;
import com.zalrizo.eventsrvc.extern.ESExtUtilityFunctions;
import com.zalrizo.eventsrvc.extern.IESExtExportableEvent;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;
import com.smartsockets.TipcSvc;

import javax.jms.JMSException;

public class ESSmartSocketsEvent
{
    /**
     * Named string fields written by `eventToExtern` and read back by `eventToInternal`.
     */
    public static final String EVENT_TYPE_ID = "EVENT_TYPE_ID";
    public static final String DATA = "DATA";
    
    /**
     * Errors are logged and thrown: a SmartSockets error or an event type that is not registered
     * as TipcException, a topic that cannot be converted as ESExtIllegalTopicFormatException.
     */
    public static final TipcMsg eventToExtern(ESEventBase event)
    throws TipcException, ESExtIllegalTopicFormatException
    {
        TipcMsg message = null;
        try
        {
            message = TipcSvc.createMsg(-40);
            // Topic
            ESTopic topic = event.getTopic();
            // Topic conversion runs before any field is added, so a bad topic throws
            // `ESExtIllegalTopicFormatException` with nothing else filled in.
            message.setDest(ESSmartSocketsTopic.topicToExtern(topic));
            // Event type
            message.addNamedStr(EVENT_TYPE_ID, ESExtUtilityFunctions.getEventType(event.getClass()));
            // Event data if there is any
            if (event instanceof IESExtExportableEvent)
            {
                message.addNamedStr(DATA,((IESExtExportableEvent)event).getDataForExternal());
            }
            else
            {
                EventService.getLogFacility().warning().write(
                        "Exporting event of type: " +
                        event.getClass().getName() +
                        "not implements the IESExtExportableEvent interface. " +
                        "It's data won't be send!");
            }
        }
        catch (TipcException e)
        {
            EventService.getLogFacility().error().write(new Object[]{"Converting to SmartSockets message failed: ", e});
            throw e;
        }
        catch (ESExtIllegalTopicFormatException e)
        {
            EventService.getLogFacility().error().write(e);
            throw e;
        }
        catch (ESExtEventTypeNotRegisterException e)
        {
            EventService.getLogFacility().error().write(e);
            // An unregistered event type is rethrown as `TipcException`, so `publish` treats it
            // like any SmartSockets failure and returns false.
            throw new TipcException(e.getMessage());
        }
        return message;
    }
    
    /**
     * Reads the destination, type and data fields. The destination goes through `topicToInternal`
     * (for example `a/b` becomes `a::b`), and `ESExtUtilityFunctions` builds the event from the
     * result. Each of the four caught exceptions is logged and null is returned instead of an
     * event.
     */
    public static final ESEventBase eventToInternal(TipcMsg message)
    {
        ESEventBase event = null;
        try
        {
            // Topic
            String sstopic = message.getDest();
            // Event type
            String eventType = message.getNamedStr(EVENT_TYPE_ID);
            // Event data
            String eventData = message.getNamedStr(DATA);
            
            // Build an event
            event = ESExtUtilityFunctions.createEvent(
                    eventType,
                    ESSmartSocketsTopic.topicToInternal(sstopic).getTopicName(),
                    eventData);
        }
        catch (JMSException e)
        {
            EventService.getLogFacility().error().write(e);
        }
        catch (TipcException e)
        {
            EventService.getLogFacility().error().write(e);
        }
        catch (ESExtIllegalTopicFormatException e)
        {
            EventService.getLogFacility().error().write(e);
        }
        catch (ESExtEventTypeNotRegisterException e)
        {
            EventService.getLogFacility().error().write(e);
        }
        return event;
    }
}
