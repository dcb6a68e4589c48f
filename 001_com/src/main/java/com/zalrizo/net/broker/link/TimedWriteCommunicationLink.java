/*
 * Wraps another communication link so that each send runs under a warden timer whose time is read
 * from the socketWriteTimeout attribute. Unlike the read variant, the default text is "infinity".
 * The superclass owns the timer through startWarden and stopWarden, and send is bracketed by them.
 * The fire hook logs a warning and closes the wrapped link. A single shared nested factory builds
 * instances, supplying the attribute text, a scheduler named after the link and the constructor
 * call.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.warden.scheduler.ISchedulerFactory;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

public class TimedWriteCommunicationLink extends DelegatingWithWardenCommunicationLink
{
    public static final String ATTR_TIMEOUT = "socketWriteTimeout";
    
    private static final Factory FACTORY = new Factory();
    
    public static DelegatingWithWardenCommunicationLink.Factory<TimedWriteCommunicationLink> getFactory()
    {
        return FACTORY;
    }
    
    
    
    
    protected TimedWriteCommunicationLink( long time, ISchedulerFactory schedFact, ICommunicationLink link, boolean ownsLink)
    {
        super( time, schedFact, link, ownsLink);
    }
    
    
    
    
    @Override
    public void send( Message msg) throws IOException
    {
        // The timer covers the whole of super.send, and the finally block stops it even when the
        // send throws.
        startWarden();
        try
        {
            super.send( msg);
        }
        finally
        {
            stopWarden();
        }
    }
    
    
    @Override
    protected void fire()
    {
        GlobalSystem.getLogFacility().warning().write( "link " + link_ + " is too slow, closing it");
        // Closes the inner link; this wrapper object itself stays as it is.
        link_.close();
    }
    
    
    
    
    @Override
    public String toString()
    {
        return super.toString() + ", " + TimedWriteCommunicationLink.ATTR_TIMEOUT + "=" + time_;
    }
    
    
    
    
    static class Factory extends DelegatingWithWardenCommunicationLink.Factory<TimedWriteCommunicationLink>
    {
        Factory()
        {
        }
        
        
        
        
        @Override
        protected String getConfigTimeValueAsString( XMLData data)
        {
            // Missing attribute falls back to "infinity", so writes get no time limit unless
            // configured.
            return data.getAttributeStringValue( ATTR_TIMEOUT, "infinity");
        }
        
        
        @Override
        protected ISchedulerFactory newDefaultSchedulerFactory( ICommunicationLink link)
        {
            // Scheduler label is "time:" plus the link's string form.
            return DelegatingWithWardenCommunicationLink.newDefaultSchedulerFactory( "time:" + link, false);
        }


        @Override
        protected TimedWriteCommunicationLink newPlainInstance( long time, ISchedulerFactory fact, ICommunicationLink link, boolean ownsLink)
        {
            return new TimedWriteCommunicationLink( time, fact, link, ownsLink);
        }
    }
}
