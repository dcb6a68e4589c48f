/*
 * Serves one link on the current thread. run renames the thread to "recv:" plus the link and tells
 * the servant the link is open. It then feeds each received message to processMessage until recv
 * returns null, tells the servant the link is closed, closes the link and restores the old thread
 * name. recv retries NotReadyException after retryDelayMillis. Servant failures on a message are
 * answered with a detailed error reply instead of ending the loop.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.link.NotReadyException;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Receives messages from a link and passes them to a servant until the link is exhausted.
 */
public class ReaderRunnable
    implements Runnable
{
    private final ICommunicationLink
        link;

    private final IServant
        servant;

    private final long
        retryDelayMillis;

    /**
     * @param link
     * @param butler
     * @param retryDelayMillis
     */
    protected ReaderRunnable (ICommunicationLink link, IServant butler, long retryDelayMillis)
    {
        // Both collaborators are required up front, because run uses them without further checks.
        if (link == null) {
            throw new NullPointerException("link");
        }
        if (butler == null) {
            throw new NullPointerException("butler");
        }

        this.link = link;
        this.servant = butler;
        this.retryDelayMillis = retryDelayMillis;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run ()
    {
        Thread thisThread = Thread.currentThread();

        String prevName = thisThread.getName();

        try
        {
            // The previous name is restored in the outer finally, so the thread's name reverts
            // whatever happens inside.
            thisThread.setName("recv:" + link);

            GlobalSystem.getLogFacility().info().write("\tstarted");

            try
            {
                final ICommunicationLink
                    link = this.link;

                try
                {
                    processLinkEvent(link, false);

                    try {
                        Message cmd;

                        while ((cmd = recv(link)) != null) {
                            processMessage(link, cmd);
                        }
                    }
                    finally {
                        // The close event reaches the servant even when receiving or processing
                        // throws, and the link itself is closed afterwards by the next finally.
                        processLinkEvent(link, true);
                    }
                }
                finally
                {
                    link.close();
                }
            }
            catch (java.io.IOException ex)
            {
                GlobalSystem.getLogFacility().debug().write(ex.toString());
            }
            catch (Throwable ex)
            {
                GlobalSystem.getLogFacility().error().write(ex);
            }
            finally
            {
                GlobalSystem.getLogFacility().info().write("\tended");
            }
        } finally
        {
            thisThread.setName(prevName);
        }
    }

    Message recv (ICommunicationLink link)
    throws IOException
    {
        // The set is local to one recv call, so a failure text repeated across retries is logged
        // once. After a message arrives, the next call starts with an empty set.
        final Set<String>
            failures = new LinkedHashSet<String>();

        while (true) {
            try {
                return link.recv();
            } catch (NotReadyException ex) {

                logFirstUniqueFailure(failures, ex);

                for (Throwable t : ex.getSuppressed()) {
                    logFirstUniqueFailure(failures, t);
                }

                // An interrupted sleep is logged and the loop retries; the catch leaves the
                // thread's interrupt status cleared.
                try {
                    Thread.sleep(retryDelayMillis);
                } catch (InterruptedException interr) {
                    GlobalSystem.getLogFacility().warning().write(interr);
                }
            }
        }
    }

    void logFirstUniqueFailure(Set<String> set, Throwable t) {
        final String str = t.toString();

        if (set.add(str)) {
            GlobalSystem.getLogFacility().warning().write(str);
        }
    }


    void processMessage (ICommunicationLink link, Message msg) {
        // Messages with no parts are ignored without any reply.
        if (msg.size() > 0)
        {
            if (msg.size() == 1) {
                // append empty body if needed
                msg.add("");
            }

            try {
                butler().perform(link, msg);
            } catch (Throwable ex) {
                GlobalSystem.getLogFacility().error().write(ex);

                // try to send detailed error response if possible
                try {
                    link.send(msg.makeDetailedErrorReply(null, ex.toString()));
                } catch (Throwable ex2) {
                    GlobalSystem.getLogFacility().error().write(ex2);
                }
            }
        }
    }

    /**
     * Errors from the servant's link notification are logged, not propagated, so a failing open
     * notification still lets reading start.
     */
    void processLinkEvent(ICommunicationLink link, boolean isClose) {
        try {
            butler().link(link, isClose);
        } catch (Throwable ex) {
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    IServant butler() {
        return servant;
    }
}
