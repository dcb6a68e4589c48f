/*
 * A protocol layer that reads on its own thread. When the stack reports it has opened, the layer
 * submits itself to a single-thread executor. Its run loop then keeps calling the layer above with
 * null until the layer closes or a call throws. Any throwable ends the loop: it is logged by kind,
 * the whole stack is closed if still open, and the pooled thread's name is restored. Closing the
 * layer shuts the executor down, and pulls are rejected.
 */
package com.zalrizo.protocol.concurrent;

import com.zalrizo.protocol.DefaultThreadFactory;
import com.zalrizo.protocol.IProtocolSpec;
import com.zalrizo.protocol.ProtocolBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ReceiverThread 
    extends ProtocolBase 
    implements Runnable
{
    /**
     * One executor per instance, made at construction; once shut down it cannot take new tasks, so
     * a closed instance cannot start its reader again.
     */
    protected final ExecutorService executor_ = Executors.newSingleThreadExecutor(createThreadFactory());

    public ReceiverThread(XMLData configData) {
        this(new ReceiverThreadSpec(configData));
    }

    public ReceiverThread(IProtocolSpec spec) {
        // Throws ClassCastException if the spec is not a ReceiverThreadSpec.
        this((ReceiverThreadSpec)spec);
    }

    public ReceiverThread(ReceiverThreadSpec spec) {
        super(spec);
    }

    protected static ThreadFactory createThreadFactory() {
        return new DefaultThreadFactory("ReceiverThread") {
            // Name prefix is the given one plus a dash.
            protected String generateNamePrefix(String prefix) {
                return prefix+"-";
            }
        };
    }

    public void open() throws Exception {
        super.open();
    }

    /**
     * Must come after open and before close; if close already shut the executor down, this fails
     * instead of silently dropping the reader.
     */
    public void notifyStackHasOpened() throws Exception {
        if (!executor_.isShutdown())
        {
            executor_.execute(this);
        }
        else
        {
            throw new IllegalStateException("Unable to initialize receiver thread because executor was shutdown before FAST protocol stack completed initialization");
        }
    }

    public void run() 
    {
        // The pooled thread is renamed for the connection, so the old name is kept to restore in
        // the finally block.
        String prevName = Thread.currentThread().getName();
        try
        {
            String connName = getProtocolStack().getConnection().toString();
            Thread.currentThread().setName(new StringBuilder().append("RCV ").append(connName).toString());
            // Priority comes from the spec, NORM_PRIORITY when unset.
            Thread.currentThread().setPriority(((ReceiverThreadSpec)spec_).getThreadPriority());
            GlobalSystem.getLogFacility().info().write(new StringBuilder().append(connName).append(" - reader started").toString());
            while (isOpen())
            {
                try
                {
                    getProtocolAbove().receiveUpFromBelow(null);
                }
                catch (Throwable t)
                {
                    String connName2 = new StringBuilder().append(connName).append(" - ").toString();
                    // EOFException is tested before IOException because it is a subclass, which
                    // would otherwise take this branch.
                    if (t instanceof java.io.EOFException)
                    {
                        GlobalSystem.getLogFacility().warning().write(new StringBuilder().append(connName2).append("EOF receiver thread is closing.").toString());
                    }
                    else if (t instanceof java.io.IOException)
                    {
                        String msg = t.getMessage();
                        if (null != msg)
                            GlobalSystem.getLogFacility().warning().write(new StringBuilder().append(connName2).append(msg).toString());
                        else
                            GlobalSystem.getLogFacility().warning().write(new StringBuilder().append(connName).append(" socket disconnection").toString());
                    }
                    else
                    {
                        // An error while still open is a real failure; once closed, the throwable
                        // is most likely a side effect of the close itself.
                        if (isOpen())
                            GlobalSystem.getLogFacility().error().write(new StringBuilder().append(connName).append(" connection closing due to exception").toString());
                        else
                            GlobalSystem.getLogFacility().error().write(new StringBuilder().append(connName).append(" connection closed").toString());
                        GlobalSystem.getLogFacility().error().write(t);
                    }
                    // Only an open stack is closed, so a failure caused by an ongoing close does
                    // not close it again; errors from closing are logged and swallowed.
                    if (isOpen())
                        try{getProtocolStack().close();}
                        catch (Throwable t2){GlobalSystem.getLogFacility().error().write(t2);}
                    return;
                }
            }
        }
        finally
        {
            Thread.currentThread().setName(prevName);
        }
    }

    public void close() throws Exception
    {
        // Repeated calls do nothing.
        if(!isOpen()) return;
        super.close();
        // shutdownNow interrupts the running reader thread.
        if (!executor_.isShutdown()) executor_.shutdownNow();
    }

    public Object pullUpFromAbove(Object data) throws Exception {
        throw new UnsupportedOperationException("Pull data method must not be used with receiver thread");
    }

}
