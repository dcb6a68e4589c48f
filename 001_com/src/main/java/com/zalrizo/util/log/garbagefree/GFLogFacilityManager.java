/*
 * Static entry point holding one default facility, built at class load as a chain: a thread-local
 * record provider, then a publisher that decodes on the calling thread, then a console appender.
 * The static info, warning and error methods always use that default facility.
 */
package com.zalrizo.util.log.garbagefree;

import com.zalrizo.util.log.garbagefree.util.LoggingComponent;

import java.util.HashMap;

public class GFLogFacilityManager
{
    private static IGFLogFacility facility;
    private static HashMap<String, IGFLogFacility> facilities = new HashMap<String, IGFLogFacility>();
    
    static
    {
        facility = new GFLogFacility(new LogRecordProviderThreadSafe(new LogRecordPublisherSameThread(new LogAppenderConsole())));
    }
    
    //dummy method call to initialize class loading
    //throw-away
    public static void initialize(String dummy) {}
    
    public static IGFLogFacility getLogFacility()
    {
        return facility;
    }
    
    public static IGFLogFacility getLogFacility(String name)
    {
        IGFLogFacility fac = facilities.get(name);
        // An unknown name returns the default facility rather than null.
        return fac != null? fac : facility;
    }
    
    public static ILogRecord info(LoggingComponent component)
    {
        return getLogFacility().info(component);
    }
    
    public static ILogRecord warning(LoggingComponent component)
    {
        return getLogFacility().warning(component);
    }
    
    public static ILogRecord error(LoggingComponent component)
    {
        return getLogFacility().error(component);
    }
}
