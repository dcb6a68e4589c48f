/*
 * Wraps a link with a warden timer: start starts the wrapped link and then the timer, every send
 * restarts the timer, and fire sends an empty message straight to the wrapped link. The interval
 * comes from the pingInterval attribute through the nested factory, which also builds the default
 * scheduler, named after the wrapped link.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.warden.scheduler.ISchedulerFactory;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

/**
 * Sends a ping, an empty message, when nothing has been sent on the wrapped link for the configured
 * interval, so the other side sees the link alive. Receivers skip empty messages.
 */
public class PingingCommunicationLink extends DelegatingWithWardenCommunicationLink
{
    public static final String ATTR_INTERVAL = "pingInterval";

    private static final Factory FACTORY = new Factory();

    public static DelegatingWithWardenCommunicationLink.Factory<PingingCommunicationLink> getFactory()
    {
        return FACTORY;
    }


    protected PingingCommunicationLink( long time, ISchedulerFactory schedFact, ICommunicationLink link, boolean ownsLink)
    {
        super( time, schedFact, link, ownsLink);
    }


    @Override
    public PingingCommunicationLink start()
    {
        super.start();
        startWarden();
        return this;
    }


    @Override
    public void send( Message msg) throws IOException
    {
        // Every message sent counts as a sign of life, so the interval starts again.
        restartWarden();
        super.send( msg);
    }


    @Override
    protected void fire()
    {
        try
        {
            // Calls super.send rather than this.send, so the ping goes directly to the wrapped
            // link; the warden is restarted only after that send succeeds.
            super.send( new Message());
            restartWarden();
        }
        catch (IOException e)
        {
            // A failed ping is only logged at debug level and the warden is not restarted here.
            GlobalSystem.getLogFacility().debug().write( "link " + link_ + " ping failed: " + e);
        }
    }


    @Override
    public String toString()
    {
        return super.toString() + ", " + PingingCommunicationLink.ATTR_INTERVAL + "=" + time_;
    }


    /**
     * Supplies the base factory with the interval attribute, the default scheduler and the
     * constructor call for this class.
     */
    static class Factory extends DelegatingWithWardenCommunicationLink.Factory<PingingCommunicationLink>
    {
        Factory()
        {
        }


        @Override
        protected String getConfigTimeValueAsString( XMLData data)
        {
            // With no pingInterval attribute the interval is "30 sec"; the base factory reads this
            // string as the interval.
            return data.getAttributeStringValue( ATTR_INTERVAL, "30 sec");
        }


        @Override
        protected ISchedulerFactory newDefaultSchedulerFactory( ICommunicationLink link)
        {
            return DelegatingWithWardenCommunicationLink.newDefaultSchedulerFactory( "ping:" + link, true);
        }


        @Override
        protected PingingCommunicationLink newPlainInstance( long time, ISchedulerFactory fact, ICommunicationLink link, boolean ownsLink)
        {
            return new PingingCommunicationLink( time, fact, link, ownsLink);
        }
    }
}
