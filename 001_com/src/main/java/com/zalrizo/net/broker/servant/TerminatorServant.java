/*
 * Handles a termination request. The first body word is a process id, and an optional second word
 * is a cause, to which the message origin is appended. The servant acknowledges first, then logs
 * the request and passes the id to an IDaemonTerminator. It prefers a terminator set on this
 * servant and falls back to the global holder; if neither exists, the request is logged as an
 * error and ignored. An empty body gets an empty normal reply and nothing more.
 */
package com.zalrizo.net.broker.servant;

import com.zalrizo.net.broker.daemon.GlobalTerminatorHolder;
import com.zalrizo.net.broker.daemon.IDaemonTerminator;
import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class TerminatorServant extends ConfigurableServant
{
    public TerminatorServant(XMLData xmlData)
    {
        this(names(xmlData, STANDARD_NAME));
    }

    public TerminatorServant(Collection<String> names)
    {
        super(names);
    }

    @Override
    public void performNormal(ICommunicationOutput link, Message message) throws IOException
    {
        Iterator<String> iter = message.body().iterator();
        if (iter.hasNext())
        {
            String pid = iter.next();
            String suffix = iter.hasNext()? iter.next() : "";
            link.send(message.makeNormalReply().add("attempting to try"));
            // Example: body [123, restart] gives the cause "restart/" followed by the origin.
            // Without a second word, the cause is "/" followed by the origin.
            terminate(pid, suffix + "/" + message.origin());
        }
        else
        {
            link.send(message.makeNormalReply());
        }
    }

    void terminate(String pid, String cause)
    {
        GlobalSystem.getLogFacility().info().write(names(), "termination via CommBroker: <" + cause + ">");
        IDaemonTerminator terminator = getTerminator();
        if (terminator != null)
        {
            terminator.terminateForebear(pid);
        }
        else
        {
            GlobalSystem.getLogFacility().error().write(names(), "terminator has not been set yet, request for termination is ignored");
        }
    }

    /**
     * The field is read into a local, so the null check and the returned value see the same
     * terminator.
     */
    IDaemonTerminator getTerminator()
    {
        IDaemonTerminator terminator = this.terminator;
        if (terminator == null)
            terminator = GlobalTerminatorHolder.getTerminator();

        return terminator;
    }

    public void setTerminator(IDaemonTerminator terminator)
    {
        this.terminator = terminator;
    }

    private IDaemonTerminator terminator;

    public static final String STANDARD_NAME = "MORS";
}
