/*
 * Base for adapters that reach a remote engine: posts and sends pass straight to an asynchronous
 * message channel built from the engine's XML, and subclasses supply connect, disconnect,
 * isConnected, initialize and connectDirectly. Besides the channel, each adapter can open a direct
 * subscription socket by listening on a local port and asking the engine, from a daemon thread, to
 * connect back. A single timer-driven checker holds every constructed adapter; every five seconds
 * it reconnects any adapter that is disconnected but still has subscribed connections. The
 * constructor order matters: initialize runs before the channel exists, and registration with the
 * checker comes last.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.jms.ELTAsyncCallbackListenerProxy;
import com.zalrizo.eltrader.engine.jms.ELTOutwardAsyncEngineChannel;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import javax.jms.JMSException;

/**
 * Base class for the outward engine adapters, which connect to an engine and
 * send messages to it through an asynchronous message channel.
 */
public abstract class ELTOutwardEngineAdapterBase extends ELTEngineAdapterBase
{
    //----------------------------------------------------------------------
    //
    // Static fields
    //
    //----------------------------------------------------------------------    
    public static final long CONNECTION_CHECK_INTERVAL = 5000L; // in milliseconds
    
    
    //----------------------------------------------------------------------
    //
    // Fields
    //
    //----------------------------------------------------------------------
    protected final ELTOutwardAsyncEngineChannel msgChannel_;
    /**
     * The engine name, used as the component name and in the direct-connector thread name.
     */
    protected final String remoteProxyName_;
    /**
     * Created once per adapter and kept for its lifetime; the same object is started, stopped and
     * resubscribed as the connection comes and goes.
     */
    protected final ELTDirectSubscriptionSocket directConnection_;
    
    
    //----------------------------------------------------------------------
    //
    // Initialization and uninitialization
    //
    //----------------------------------------------------------------------    
    public ELTOutwardEngineAdapterBase(String engineName, XMLData engineXmlData)
    {
        remoteProxyName_ = engineName;
        directConnection_ = new ELTDirectSubscriptionSocket(this);
        // Runs the subclass hook after the name and direct socket are set but before msgChannel_
        // is assigned, so initialize sees a null channel.
        initialize(engineXmlData);
        msgChannel_ = new ELTOutwardAsyncEngineChannel(engineName, engineXmlData);
        // Registration comes last, so the checker's timer only reaches an adapter whose fields are
        // all set.
        ConnectionChecker.getInstance().add(this);
    }


    //----------------------------------------------------------------------
    //
    // Component identification
    //
    //----------------------------------------------------------------------     
    /**
     * Returns component name.
     *    
     * @return The component name
     */
    public final String getComponentName()
    {
        return remoteProxyName_;
    }    
    
    //----------------------------------------------------------------------
    //
    // Callback stuff
    //
    //----------------------------------------------------------------------     
    /**
     * Sets the callback listener proxy on the message channel.
     * 
     * @param listener - the listener proxy
     * @param listenerName - name of the listener
     * @throws JMSException
     */
    public final void setAsyncCallbackListenerProxy(ELTAsyncCallbackListenerProxy listener, String listenerName) throws JMSException
    {
        // Passes straight to the channel; JMS failures reach the caller unchanged.
        msgChannel_.setAsyncCallbackListenerProxy(listener, listenerName);
    } 
    
    
    //----------------------------------------------------------------------
    //
    // Message stuff
    //
    //----------------------------------------------------------------------    
    /**
     * Posts an internal message to the engine asynchronously through the message channel.
     * 
     * @param guid
     * @param connectionName
     * @param messageObject
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public void postInternalMessageAsynchronously(UserTicket guid, ELTConnectionName connectionName, Object messageObject)
        throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTInvalidMessageException, PersistentStorageException
    {
        // This and the other post and send methods pass the ticket, connection name and payload
        // unchanged to the channel, which raises any exception.
        msgChannel_.postInternalMessageAsynchronously(guid, connectionName, messageObject);
    }

    /**
     * Posts multiple internal messages to the engine asynchronously through the message channel.
     * 
     * @param guid
     * @param connectionName
     * @param messageArray
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public void postMultipleInternalMessagesAsynchronously(UserTicket guid, ELTConnectionName connectionName, Object[] messageArray)
        throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTInvalidMessageException, PersistentStorageException
    {
        msgChannel_.postMultipleInternalMessagesAsynchronously(guid, connectionName, messageArray);
    }
    
    /**
     * Sends a message to the engine asynchronously through the message channel.
     * 
     * @param guid
     * @param connectionName
     * @param messageObject
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTNotConnectedException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public void sendMessageAsynchronously(UserTicket guid, ELTConnectionName connectionName, Object messageObject)
        throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
    {
        msgChannel_.sendMessageAsynchronously(guid, connectionName, messageObject);
    }

    /**
     * Sends multiple messages to the engine asynchronously through the message channel.
     * 
     * @param guid
     * @param connectionName
     * @param messages
     * @throws ELTConnectionUnavailableException
     * @throws ELTConnectionUnknownException
     * @throws ELTNotConnectedException
     * @throws ELTInvalidMessageException
     * @throws PersistentStorageException
     */
    public void sendMultipleMessagesAsynchronously(UserTicket guid, ELTConnectionName connectionName, Object[] messages)
        throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
    {
        msgChannel_.sendMultipleMessagesAsynchronously(guid, connectionName, messages);
    }
        

    //----------------------------------------------------------------------
    //
    // Protected and package methods
    //
    //----------------------------------------------------------------------    
    synchronized ELTDirectSubscriptionSocket getDirectConnection()
    {
        try
        {
            // A new socket is set up only when the direct socket is idle and the engine link is
            // up; in any other case the existing object is returned as it is.
            if (!directConnection_.isRunning() && isConnected())
            {
                // Port 0 gives an ephemeral port and backlog 1 allows a single pending connection,
                // bound to the system's local host address.
                final ServerSocket server = SocketFactoryManager.createServerSocket(0, 1, GlobalSystem.getLocalHost());
                ELTSystem.getLogFacility().debug().write("Awaiting for direct connection on: "+server);
                // The request runs on a separate daemon thread, because this thread must go on to
                // accept() the connection the engine makes back.
                ELTThreadGroup.createThreadAsDaemon(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    String hostName;
                                    // Uses the configured local host when there is one, else the
                                    // JVM's local host name, so the engine connects to the address
                                    // the server socket is bound to.
                                    if (GlobalSystem.getLocalHost() != null)
                                    {
                                        hostName = GlobalSystem.getLocalHost().getHostName();
                                    }
                                    else
                                    {
                                        hostName = InetAddress.getLocalHost().getHostName();
                                    }
                                    connectDirectly(GlobalSystem.getUserTicket(), hostName, server.getLocalPort());
                                }
                                catch (Exception e)
                                {
                                    ELTSystem.getLogFacility().error().write(e);
                                    // Closing the server makes the pending accept() below fail at
                                    // once instead of waiting out the timeout.
                                    try { server.close(); } catch (IOException ex) {}
                                }
                            }
                        }, "Engine direct connector: "+remoteProxyName_).start();

                try
                {
                    // Blocks while holding this object's lock until the engine connects, the
                    // socket is closed or the wait times out.
                    server.setSoTimeout((int) CONNECTION_CHECK_INTERVAL);
                    // Times out after CONNECTION_CHECK_INTERVAL, 5000 ms, raising an IOException
                    // that is logged at debug level below.
                    final Socket socket = server.accept();
                    directConnection_.start(socket);
                    ELTSystem.getLogFacility().debug().write("Accepted direct connection: "+socket);
                    // Only the listening socket is closed; the accepted socket stays open and now
                    // belongs to directConnection_.
                    server.close();
                }
                catch (IOException ex)
                {
                    ELTSystem.getLogFacility().debug().write(ex);
                    try { server.close(); } catch (IOException e) {}
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure is logged as a warning, and the socket object is returned whether
            // or not it started.
            ELTSystem.getLogFacility().warning().write(e);
        }
        // Callers must check isRunning(); the returned object is not guaranteed to be connected.
        return directConnection_;
    }
    
    protected synchronized void restoreDirectConnections()
    {
        // With no subscriptions there is nothing to restore, so no socket is opened.
        if (directConnection_.getSubscribedConnectionsCount() > 0)
        {
            getDirectConnection();
            // The checks are repeated because getDirectConnection may return without starting the
            // socket, for example after an accept timeout.
            if (isConnected() && directConnection_.isRunning())
                directConnection_.resubscribe();
        }
    }
    
    /**
     * Called from the connector thread with the host and port being listened on; it must make the
     * engine connect back there, and any exception it throws closes the listening socket.
     */
    public abstract void connectDirectly(UserTicket userTicket, String hostName, int port) throws Exception;

    public abstract void connect()
        throws CannotConnectException;
    
    public abstract boolean isConnected();
    
    public abstract void disconnect();
    
    protected abstract void initialize(XMLData engineXmlData);
    
    protected void uninitialize()
    {
        // Disconnects first, then stops the direct socket if it runs, and only then leaves the
        // checker.
        disconnect();
        if (directConnection_ != null && directConnection_.isRunning())
            directConnection_.stop(false);
        ConnectionChecker.getInstance().remove(this);
    }
    
    //----------------------------------------------------------------------
    //
    // Private inner classes
    //
    //----------------------------------------------------------------------
    private static class ConnectionChecker extends TimerTask
    {
        /**
         * Built when the class is first used, and its constructor schedules it on the global timer
         * at once.
         */
        static final ConnectionChecker Instance_ = new ConnectionChecker();
        /**
         * Guarded by this object's lock in add, remove and onTimerEvent, so the loop is never
         * changed while it runs.
         */
        final LinkedList<ELTOutwardEngineAdapterBase> adapters_ = new LinkedList<ELTOutwardEngineAdapterBase>();
        
        private ConnectionChecker()
        {
            // First run after 5000 ms, then every 5000 ms.
            GlobalSystem.getTimer().schedule(this, CONNECTION_CHECK_INTERVAL, CONNECTION_CHECK_INTERVAL);
        }
        
        static ConnectionChecker getInstance()
        {
            return Instance_;
        }
        
        synchronized void add(ELTOutwardEngineAdapterBase adapter)
        {
            adapters_.add(adapter);
        }
        
        synchronized void remove(ELTOutwardEngineAdapterBase adapter)
        {
            adapters_.remove(adapter);
        }
        
        /**
         * The checker's lock is held for the whole pass, so add and remove from other threads wait
         * until every adapter has been checked.
         */
        protected synchronized void onTimerEvent()
        {
            for (ELTOutwardEngineAdapterBase adapter : adapters_)
            {
                // For a disconnected adapter getDirectConnection opens nothing, because it needs
                // isConnected to be true, and only returns the socket so its subscription count
                // can be read.
                if (!adapter.isConnected() && adapter.getDirectConnection().getSubscribedConnectionsCount() > 0)
                {
                    // A failed reconnect is ignored and tried again on the next tick, 5000 ms
                    // later.
                    try { adapter.connect(); } catch (CannotConnectException ce) { }
                }
            }
        }
    }    
}
