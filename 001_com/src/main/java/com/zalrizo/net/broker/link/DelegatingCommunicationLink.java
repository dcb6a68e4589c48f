/*
 * Forwards recv, send, close, idhint and toString to a wrapped link, and forwards flush and
 * autoflush only when the wrapped link supports flushing.
 */
package com.zalrizo.net.broker.link;

import java.io.IOException;

/**
 * A {@link ICommunicationLink} that delegates its calls to some other link.
 */
public class DelegatingCommunicationLink implements IFlushableCommunicationLink
{
    /**
     * Ownership flag used by the one-argument constructor, so by default closing this link also
     * closes the wrapped one.
     */
    public static boolean OWN = true;
    
    protected final ICommunicationLink link_;
    private final IFlushableCommunicationLink flushableLink;
    private final boolean ownsLink;
    
    public DelegatingCommunicationLink(ICommunicationLink link)
    {
        this(link, OWN);
    }

    public DelegatingCommunicationLink(ICommunicationLink link, boolean owns)
    {
        if(link == null)
            throw new NullPointerException("link");
        this.link_ = link;
        this.ownsLink = owns;
        // Resolved once here; null when the wrapped link is not flushable or reports flushing
        // unsupported.
        this.flushableLink = asFlushableLink(link);
    }
    
    public Message recv() throws IOException
    {
        return this.link_.recv();
    }
    
    public void send(Message m) throws IOException
    {
        this.link_.send(m);
    }
    
    public boolean isAutoflush()
    {
        // Without a flushable link, autoflush reads as true, and setAutoflush and flush do
        // nothing.
        return this.flushableLink != null ? this.flushableLink.isAutoflush() : true;
    }

    public void setAutoflush(boolean autoflush)
    {
        if(this.flushableLink != null)
            this.flushableLink.setAutoflush(autoflush);
    }

    public void flush() throws IOException
    {
        if(this.flushableLink != null)
            this.flushableLink.flush();
    }
    
    public static IFlushableCommunicationLink asFlushableLink(ICommunicationLink link)
    {
        IFlushableCommunicationLink xlink = null;
        if(link instanceof IFlushableCommunicationLink)
        {
            xlink = (IFlushableCommunicationLink)link;
            // A link that implements the interface but declines flushing counts as unflushable, so
            // support is reported through a whole chain of decorators.
            if(!xlink.isFlushSupported())
                xlink = null;
        }
        return xlink;
    }
    
    public boolean isFlushSupported()
    {
        return this.flushableLink != null;
    }

    public void close()
    {
        // A link that is not owned is left open for its owner to close.
        if(this.ownsLink)
            this.link_.close();
    }

    public String idhint()
    {
        return this.link_.idhint();
    }

    public String toString()
    {
        return this.link_.toString();
    }
}
