/*
 * Enumerates link counters in three groups (bytes, times, messages), each carrying a display
 * title. Titles repeat across groups: BYTES_SENT, TIMES_SENT and MESSAGES_SENT all show "SENT", so
 * a title alone does not identify a metric.
 */
package com.zalrizo.net.broker.link.stat;

public enum LinkMetric
{
    BYTES_SENT( "SENT"),
    BYTES_RCVD( "RECEIVED"),
    BYTES_DEFL( "DEFLATED"),
    BYTES_INFL( "INFLATED"),
    
    TIMES_SENT( "SENT"),
    TIMES_RCVD( "RECEIVED"),
    TIMES_DEFL( "DEFLATED"),
    TIMES_INFL( "INFLATED"),
    
    MESSAGES_SENT( "SENT"),
    MESSAGES_RCVD( "RECEIVED"),
    MESSAGES_ENQU( "ENQUEUED"),
    MESSAGES_DEQU( "DEQUEUED"),
    MESSAGES_LOST( "LOST"),
    MESSAGES_DROP( "DROPPED");
    
    
    
    
    private final String title;
    
    
    
    
    private LinkMetric( String title)
    {
        this.title = title;
    }
    
    
    
    
    public String title()
    {
        return title;
    }
}
