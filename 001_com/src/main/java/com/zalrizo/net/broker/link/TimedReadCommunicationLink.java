/*
 * Wraps another communication link so that each receive runs under a warden timer whose time comes
 * from the helloTimeout attribute, defaulting to 20 seconds. The superclass owns the timer through
 * startWarden and stopWarden, and this class brackets recv with them. The fire hook logs a warning
 * and closes the wrapped link. Instances come from the shared nested factory, which supplies the
 * attribute text, a scheduler named after the link and the constructor call.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.warden.scheduler.ISchedulerFactory;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

public class TimedReadCommunicationLink extends DelegatingWithWardenCommunicationLink
{
    public static final String ATTR_TIMEOUT = "helloTimeout";
    
    private static final Factory FACTORY = new Factory();
    
    public static DelegatingWithWardenCommunicationLink.Factory<TimedReadCommunicationLink> getFactory()
    {
        return FACTORY;
    }
    
    
    
    
    protected TimedReadCommunicationLink( long time, ISchedulerFactory schedFact, ICommunicationLink link, boolean ownsLink)
    {
        super( time, schedFact, link, ownsLink);
    }
    
    
    
    
    @Override
    public Message recv() throws IOException
    {
        // The warden is started before the possibly blocking receive, and the finally block stops
        // it on both normal return and exception, so a finished read leaves no timer running.
        startWarden();
        try
        {
            return super.recv();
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
        // Invoked through the superclass warden mechanism; it closes the inner link, not this
        // wrapper.
        link_.close();
    }
    
    
    
    
    @Override
    public String toString()
    {
        return super.toString() + ", " + TimedReadCommunicationLink.ATTR_TIMEOUT + "=" + time_;
    }
    
    
    
    
    static class Factory extends DelegatingWithWardenCommunicationLink.Factory<TimedReadCommunicationLink>
    {
        Factory()
        {
        }
        
        
        
        
        @Override
        protected String getConfigTimeValueAsString( XMLData data)
        {
            // When the attribute is absent the text "20sec" is handed to the base factory instead.
            return data.getAttributeStringValue( ATTR_TIMEOUT, "20sec");
        }
        
        
        @Override
        protected ISchedulerFactory newDefaultSchedulerFactory( ICommunicationLink link)
        {
            // The scheduler is labelled "read:" plus the link's string form; the false flag is
            // passed through unchanged.
            return DelegatingWithWardenCommunicationLink.newDefaultSchedulerFactory( "read:" + link, false);
        }


        @Override
        protected TimedReadCommunicationLink newPlainInstance( long time, ISchedulerFactory fact, ICommunicationLink link, boolean ownsLink)
        {
            return new TimedReadCommunicationLink( time, fact, link, ownsLink);
        }
    }
}
