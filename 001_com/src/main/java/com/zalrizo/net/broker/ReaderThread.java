/*
 * Runs a ReaderRunnable on a new thread named "pre-recv:" plus the link, until the runnable
 * renames it; start takes ownership of the link.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationLink;

/**
 * Thread running a {@link ReaderRunnable} for a link.
 */
public class ReaderThread
    extends Thread
{
    protected ReaderThread (ICommunicationLink link, IServant butler, long retryDelayMillis)
    {
        super(new ReaderRunnable(link, butler, retryDelayMillis), "pre-recv:" + link);
    }

    public static void start (ICommunicationLink link, IServant butler, long retryDelayMillis) {
        try {
            new ReaderThread(link, butler, retryDelayMillis).start();
            // Clearing the reference marks the hand-off as complete. If constructing or starting
            // the thread throws, the finally block closes the link and the exception still
            // propagates.
            link = null;
        } finally {
            if (null != link) {
                link.close();
            }
        }
    }
}
