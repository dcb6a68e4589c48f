/*
 * Feed event signalling a reconnect. It fixes the status to "connected" and adds no fields.
 */
package com.zalrizo.recorddata.event;

public class RDFeedReconnectedEvent extends RDFeedEvent
{
    public RDFeedReconnectedEvent()
    {
    }

    public RDFeedReconnectedEvent(String facilityName)
    {
        super(facilityName, "connected");
    }
}
