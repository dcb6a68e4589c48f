/*
 * Keeps at most one live socket link in link_, made lazily by connected() when recv finds none and
 * cleared by drop() when a send or receive fails, the peer closes, or close is called. send never
 * connects; it only uses a link that recv has made. connected() walks the server list round robin
 * from nextServer_, so each reconnect starts at the server after the last one tried, and gives up
 * with one NotReadyException carrying every failure. Listeners hear of each new link and each
 * dropped one, and autoflush is kept in a field so new links inherit it.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A link to the communication broker that connects when it is read from, to the configured servers
 * in turn (the "Server" elements of the config, or the config itself when it has none), introduces
 * itself on each new connection and reconnects after the connection is lost. While it is not
 * connected, send and recv throw {@link NotReadyException}; recv returns null once the link is
 * closed.
 */
public class ReconnectingCommunicationLink implements IFlushableCommunicationLink
{
    public static final String SERVER_TAG = "Server";

    private final XMLData config_;
    private final IIntroducer introducer_;
    private final IConnectionStatusChangeListener listener_;

    /**
     * Volatile so send, close and the getters read it without the lock; it is only written under
     * the lock, in connected and drop.
     */
    private volatile ICommunicationLink link_;
    private volatile boolean closed_;
    private volatile boolean autoflush_ = true;
    /**
     * Changed only inside the synchronized connected(); read modulo the current count because
     * servers() rebuilds the list on each connect.
     */
    private int nextServer_;

    public ReconnectingCommunicationLink(XMLData config, IIntroducer introducer, IConnectionStatusChangeListener listener)
    {
        this.config_ = config;
        this.introducer_ = introducer;
        this.listener_ = listener;
    }

    public Message recv() throws IOException
    {
        if (closed_)
            return null;

        // Connects first when no link is held; if that fails, the NotReadyException from
        // connected() reaches the caller.
        final ICommunicationLink link = connected();
        try
        {
            final Message message = link.recv();
            if (message != null)
                return message;
        }
        catch (IOException e)
        {
            drop(link);
            // Once the link is closed, the failure ends the stream with null instead of throwing.
            if (closed_)
                return null;
            throw new NotReadyException("connection lost: " + link).attach(e);
        }

        // A null from the underlying link is taken as the peer closing: the link is dropped and
        // the next recv reconnects.
        drop(link);
        if (closed_)
            return null;
        throw new NotReadyException("connection closed: " + link);
    }

    public void send(Message message) throws IOException
    {
        // Reads link_ once, so a concurrent drop cannot null it between the check and the send.
        final ICommunicationLink link = link_;
        if (link == null)
            throw new NotReadyException(closed_ ? "link closed" : "not connected");

        try
        {
            link.send(message);
        }
        catch (IOException e)
        {
            // Dropping the failed link lets the next recv reconnect; drop does nothing if another
            // thread already replaced it.
            drop(link);
            throw new NotReadyException("connection lost: " + link).attach(e);
        }
    }

    /**
     * @return the current connection, made now if there is none
     */
    synchronized ICommunicationLink connected() throws NotReadyException
    {
        if (link_ != null)
            return link_;

        final List<XMLData> servers = servers();
        final NotReadyException failure = new NotReadyException("cannot connect to any of " + servers.size() + " server(s)");

        for (int tries = 0; tries < servers.size(); tries++)
        {
            final XMLData server = servers.get(nextServer_ % servers.size());
            // Advances before trying, so the next call starts after this server even when this one
            // succeeds. With three servers and nextServer_ at 1, servers 1, 2 and 0 are tried, and
            // nextServer_ is back at 1 if all fail.
            nextServer_ = (nextServer_ + 1) % servers.size();

            ICommunicationLink link = null;
            try
            {
                final Socket socket = SocketFactoryManager.createClientSocket(server);
                final SocketCommunicationLink socketLink = new SocketCommunicationLink(socket, server, false);
                // New links take the current setting, since setAutoflush only reaches the link
                // held at that moment.
                socketLink.setAutoflush(autoflush_);
                link = socketLink;
                if (introducer_ != null)
                    introducer_.introduce(link);

                // Published only after the introduction succeeds, so send never uses a link that
                // has not introduced itself.
                link_ = link;
                if (listener_ != null)
                    listener_.connectionStatusChanged(null, link, false);
                // close may run during the connect, seeing no link to drop; the fresh link is then
                // dropped here, though it is still returned.
                if (closed_)
                    drop(link);
                return link;
            }
            catch (Throwable t)
            {
                // A failure in socket creation or introduction closes the partial link, keeps the
                // cause and moves on to the next server.
                if (link != null)
                    link.close();
                failure.attach(t);
            }
        }

        throw failure;
    }

    private List<XMLData> servers()
    {
        final List<XMLData> servers = new ArrayList<XMLData>();
        final ISizedIterator<XMLData> i = config_.getDocumentPartsByTagName(SERVER_TAG);
        while (i.hasNext())
        {
            final XMLData server = i.next();
            // Gives each Server element the whole config as its default data.
            server.setDefaultData(config_);
            servers.add(server);
        }
        if (servers.isEmpty())
            servers.add(config_);
        return servers;
    }

    private void drop(ICommunicationLink link)
    {
        // The compare and clear happen under the lock, so of two threads dropping the same link
        // only one closes it and notifies the listener; the close and the listener call then run
        // outside the lock.
        synchronized (this)
        {
            if (link_ != link)
                return;
            link_ = null;
        }

        link.close();
        if (listener_ != null)
            listener_.connectionStatusChanged(link, null, true);
    }

    public void close()
    {
        // Set before dropping, so a recv that fails because of this close returns null and a
        // connect in progress drops its new link.
        closed_ = true;
        final ICommunicationLink link = link_;
        if (link != null)
            drop(link);
    }

    public boolean isAutoflush()
    {
        return autoflush_;
    }

    public void setAutoflush(boolean autoflush)
    {
        this.autoflush_ = autoflush;
        // Passes the setting to the current link only when asFlushableLink yields one; later links
        // get it when connected() creates them.
        final IFlushableCommunicationLink link = DelegatingCommunicationLink.asFlushableLink(link_);
        if (link != null)
            link.setAutoflush(autoflush);
    }

    public boolean isFlushSupported()
    {
        return true;
    }

    public void flush() throws IOException
    {
        // With no flushable link held, flush does nothing.
        final IFlushableCommunicationLink link = DelegatingCommunicationLink.asFlushableLink(link_);
        if (link != null)
            link.flush();
    }

    public String idhint()
    {
        final ICommunicationLink link = link_;
        return (link != null) ? link.idhint() : null;
    }

    @Override
    public String toString()
    {
        final ICommunicationLink link = link_;
        return "reconnecting:" + ((link != null) ? link.toString() : "-");
    }
}
