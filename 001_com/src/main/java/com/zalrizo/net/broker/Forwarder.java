/*
 * Servant that stands for one remote link, created by LinkRegistry with an id such as "@x".
 * perform records where a message came from by prefixing its origin with the source link's
 * registry id. It then strips this forwarder's own id from the front of the target and sends the
 * message over the bound link. A send failure becomes an "IO" error reply to the source.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;

import java.io.IOException;

public class Forwarder extends NullServant
{
    Forwarder(final LinkRegistry links, ICommunicationOutput link, final String id)
    {
        this.links = links;
        this.link = link;
        this.id = id;
    }

    @Override
    public void perform(final ICommunicationOutput srcLink, final Message msg) throws IOException
    {
        final ICommunicationOutput trgLink = link;

        rememberOriginLinkReference(srcLink, msg);
        getRidOfTargetLinkReference(msg);

        trySend(trgLink, srcLink, msg);
    }

    void rememberOriginLinkReference(final ICommunicationOutput srcLink, final Message msg)
    {
        if (srcLink != null)
        {
            // links.add registers the source link if it is new, so replies can later find it by
            // this id.
            msg.origin(Message.join(links.add(srcLink).id(), msg.origin()));
        }
    }

    void getRidOfTargetLinkReference(final Message msg)
    {
        final String[] tl = Message.split(msg.target());
        // The target is shortened only when its first part is this forwarder's id and something
        // follows that part; otherwise it is kept.
        if (!id.equals(tl[0])) return;
        if (tl[1] == null) return;
        msg.target(tl[1]);
    }
    
    static void trySend(final ICommunicationOutput trgLink, final ICommunicationOutput srcLink, final Message msg) throws IOException
    {
        try
        {
            trgLink.send(msg);
        }
        catch (final Throwable t)
        {
            // Any Throwable from the send produces the reply, not only IOException; an IOException
            // while sending the reply itself propagates to the caller.
            if (srcLink != null) srcLink.send(msg.makeDetailedErrorReply( "IO", t.toString() ));
        }
    }
    
    @Override
    public boolean isBoundTo(final ICommunicationOutput aLink)
    {
        // Identity comparison: only the exact link object this forwarder was created with matches.
        return link == aLink;
    }

    public ICommunicationOutput link()
    {
        return link;
    }

    public String id()
    {
        return id;
    }

    static String getServantAddress(IServant servant, String fallback)
    {
        String address = fallback;
        // Only a forwarder with a link yields an address, the string form of that link; every
        // other case returns fallback.
        if (servant instanceof Forwarder)
        {
            ICommunicationOutput dst = ((Forwarder) servant).link();
            if (dst != null)
            {
                address = dst.toString();
            }
        }
        return address;
    }

    private final LinkRegistry links;
    private final ICommunicationOutput link;
    private final String id;
}
