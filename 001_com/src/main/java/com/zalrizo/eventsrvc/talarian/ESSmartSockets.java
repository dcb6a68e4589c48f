/*
 * Keeps one SmartSockets server connection for the whole process, shared through static state.
 * `initialize` opens the connection and starts a thread that takes each incoming message, hands it
 * to the server's `process` and destroys it. It also registers `uninitialize` with `GlobalSystem`,
 * so global shutdown stops that thread and closes the connection. `ProcessingThread_` doubles as
 * the "initialized" flag, and both methods synchronize on the class so they cannot interleave.
 * `setMessagingDomain` changes the `ss.project` option and rebuilds the connection when the
 * project really changes.
 */
package com.zalrizo.eventsrvc.talarian;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;
import com.smartsockets.TipcSvc;
import com.smartsockets.Tut;

public abstract class ESSmartSockets
{

    /**
     * Acts only when the current `ss.project` value and the argument are both non-null and differ;
     * only then is `MessagingDomain_` updated, so otherwise `getMessagingDomain` keeps its earlier
     * value, null at start. A `TipcException` is logged and the method returns normally.
     */
    public static void setMessagingDomain(String messagingDomain)
    {
        try
        {
            String currentDomain = Tut.getOption("ss.project").getValueStr();
            
            if (currentDomain != null && messagingDomain != null &&
                    !currentDomain.equals(messagingDomain))
            {
                GlobalSystem.getLogFacility().warning().write(new Object[]{
                        "Messaging domain changing: ", 
                        currentDomain,
                        " on ",
                        messagingDomain});
                
                MessagingDomain_ = messagingDomain;
                
                Tut.setOption("ss.project", MessagingDomain_);
                
                // The destroy comes before the create so the connection is reopened under the new
                // `ss.project` value.
                TipcSvc.getSrv().destroy();
                TipcSvc.getSrv().create();
            }
        }
        catch (TipcException e)
        {
            GlobalSystem.getLogFacility().error().write(new Object[]{"setMessagingDomain() fails: ", e.getMessage()});
        }
    }

    public static String getMessagingDomain()
    {
        return MessagingDomain_;
    }

    /**
     * Calling it again while `ProcessingThread_` is set does nothing. Any exception is wrapped in
     * `SmartSocketsInitFailException`.
     */
    public static final synchronized void initialize()
    throws SmartSocketsInitFailException
    {
        if (ProcessingThread_ != null)
        {
            return; // already initialized
        }

        try
        {
            GlobalSystem.getLogFacility().debug().write("Initialize SmartSockets ...");

            // Init
            TipcSvc.getSrv();
            // The connection is created before the dispatch thread starts, because that thread
            // calls `next()` on the server at once.
            TipcSvc.getSrv().create(); // connect

            // Start message dispatching thread
            ProcessingThread_ = new ProcessThread("SmartSockets dispatching thread");
            ProcessingThread_.start();

            // register environment shutdown/uninitialize hook to clean up
            // resources from the SmartSockets subsystem
            GlobalSystem.registerUninitializer(new IUninitializer() {
                @Override
                public void uninitialize()
                {
                    ESSmartSockets.uninitialize();
                }
            });

            GlobalSystem.getLogFacility().debug().write("Initialize SmartSockets - done!");
        }
        catch (Exception e)
        {
            throw new SmartSocketsInitFailException(e);
        }
    }

    /**
     * Does nothing when not initialized; otherwise it sets the thread's stop flag and closes the
     * connection. Errors are logged, not thrown.
     */
    public static final synchronized void uninitialize()
    {
        if (ProcessingThread_ == null)
        {
            return; // already uninitialized
        }
        try
        {
            GlobalSystem.getLogFacility().debug().write("Uninitialize SmartSockets ...");

            // Cleanup

            // Stop main loop thread
            ProcessingThread_.stopDispatching();
            // Clearing the field lets a later `initialize` start a fresh thread and connection.
            ProcessingThread_ = null;

            // Destroy connection
            TipcSvc.getSrv().destroy();

            GlobalSystem.getLogFacility().debug().write("Uninitialize SmartSockets - done!");
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(new Object[]{"SmartSockets uninitialize fails: ", e.getMessage()});
        }
    }

// Implementation

    protected static String MessagingDomain_ = null;

    /**
     * Loops over `next`, `process` and `destroy` until stopped. The stop flag is read only between
     * messages, so a pending `next` call must return before the loop can end. A `TipcException` is
     * logged and ends the thread, but `ProcessingThread_` keeps its value.
     */
    static class ProcessThread
    extends Thread
    {

        public ProcessThread(String name)
        {
            super(name);
        }

        @Override
        public void run()
        {
            try
            {
                while (!stopped)
                {
                    final TipcMsg msg = TipcSvc.getSrv().next(-1.0);
                    TipcSvc.getSrv().process(msg);
                    // Each message is destroyed only after `process` has returned for it.
                    msg.destroy();
                }
            }
            catch (TipcException e)
            {
                GlobalSystem.getLogFacility().error().write(new Object[]{
                        "SmartSockets main loop thread raise: ",
                        e.getMessage()});
            }
        }

        public void stopDispatching()
        {
            stopped = true;
        }

        private boolean stopped = false;
    }

    protected static ProcessThread ProcessingThread_;
}
