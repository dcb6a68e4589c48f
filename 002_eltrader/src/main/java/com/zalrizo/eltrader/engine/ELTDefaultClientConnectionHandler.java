/*
 * Opens and reopens the client socket of one dispatcher. `onConnect` walks the configured servers
 * in cycles, starting at `currentServer_`, with retries and pauses per server, and hands the first
 * socket that connects to the dispatcher. `onDisconnect` decides whether a dropped session is
 * connected again and starts at most one daemon reconnector thread, which calls
 * `dispatcher.startRunning` after each delay. `currentServer_` is shared by the connect and
 * disconnect paths under the handler's own monitor, and `reconnectorHolder_` is guarded by its own
 * monitor. The volatile `uninitialized_` flag is checked at every step of both loops, so
 * `uninitialize` stops them without locking.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.Socket;

/**
 * Connection handler of a client connection. <code>onConnect</code> opens the socket to one of
 * the servers of the connection's <code>ServerList</code> (each <code>Server</code> element
 * gives <code>address</code> and <code>port</code>), trying each server
 * <code>maxConnectAttempts</code> times with <code>timeoutBetweenAttempts</code> ms between the
 * attempts, and going over the list <code>numberOfRetries</code> times. When no server can be
 * reached the connection enters the server-unreachable state.
 * <p>
 * When a session that was not logged out on purpose drops and the connection has
 * <code>autoReconnect</code> set, <code>onDisconnect</code> starts a reconnector thread that
 * connects again after <code>autoReconnectDelay</code> ms, until the session is back or the
 * connect is canceled (hold, standby, uninitialize).
 */
public class ELTDefaultClientConnectionHandler extends ELTDefaultConnectionHandlerBase
{
    /**
     * Holds the reconnector thread while it runs; the dispatcher ignores connect requests of
     * other threads meanwhile.
     */
    private final ObjectHolder<Thread> reconnectorHolder_ = new ObjectHolder<Thread>();

    /**
     * Index of the server that was connected last, or the one to try first.
     */
    private int currentServer_ = 0;

    /**
     * Set only by `uninitialize` and never cleared. Volatile so the connect loop and the
     * reconnector thread see the change without a lock.
     */
    private volatile boolean uninitialized_ = false;

    public ELTDefaultClientConnectionHandler(ELTClientDispatcher dispatcher)
    {
        super(dispatcher);
    }

    /**
     * The constructor takes an `ELTClientDispatcher`. The cast relies on the dispatcher still
     * being one.
     */
    private ELTClientDispatcher clientDispatcher()
    {
        return (ELTClientDispatcher) getDispatcher();
    }

    ObjectHolder<Thread> getReconnectorHolder()
    {
        return reconnectorHolder_;
    }

    /**
     * Returns the Server children in the iterator's order, in an array sized from `it.size()`. A
     * missing ServerList gives an empty array, which `onConnect` treats as unreachable.
     */
    private static XMLData[] getServers(XMLData connectionProperties)
    {
        XMLData serverList = connectionProperties.getDocumentPart(ELTEngineDefs.CFG_SERVER_LIST);
        if (serverList == null)
            return new XMLData[0];
        ISizedIterator it = serverList.getDocumentPartsByTagName("Server");
        XMLData[] servers = new XMLData[it.size()];
        for (int i = 0; i < servers.length; i++)
            servers[i] = (XMLData) it.next();
        return servers;
    }

    @Override
    public void onConnect()
    {
        final ELTClientDispatcher dispatcher = clientDispatcher();
        final XMLData props = dispatcher.getConnectionProperties();
        final XMLData[] servers = getServers(props);
        if (servers.length == 0)
        {
            ELTSystem.getLogFacility().error().write(dispatcher, 0,
                new Object[] {"Connection '", dispatcher.getConnectionName(), "' has no servers in its ",
                    ELTEngineDefs.CFG_SERVER_LIST, "."});
            dispatcher.getState().enterState(ELTEngineDefs.CONNECTION_STATE_SERVER_UNREACHABLE);
            return;
        }

        // `Math.max` makes a zero or negative retry count still give one pass over the list.
        final int cycles = Math.max(1, props.getAttributeIntValue(ELTEngineDefs.CFG_NUMBER_OF_RETRIES,
                                                                  ELTEngineDefs.DFLT_CONNECT_CYCLES));
        int first;
        synchronized (this)
        {
            // Unless the last used server is kept or the dispatcher forces the next server, every
            // connect starts again at the first server.
            if (!props.getAttributeBooleanValue(ELTEngineDefs.CFG_CONNECT_TO_LAST_USED_SERVER,
                                                ELTEngineDefs.DFLT_CONNECT_TO_LAST_USED_SERVER)
                && !dispatcher.isForceConnectToNextServer())
            {
                currentServer_ = 0;
            }
            // `onDisconnect` increments `currentServer_` without bound, so the modulo wraps it.
            // With 3 servers and `currentServer_` 4, the first server tried is index 1.
            first = currentServer_ % servers.length;
        }

        for (int cycle = 0; cycle < cycles; cycle++)
        {
            for (int n = 0; n < servers.length; n++)
            {
                // With first = 2 and 3 servers, one cycle tries indexes 2, 0 and 1.
                final int index = (first + n) % servers.length;
                final XMLData server = servers[index];
                // Each setting falls back from the server element to the connection, then to the
                // default. `Math.max` keeps the attempt count at least 1.
                final int attempts = Math.max(1, server.getAttributeIntValue(ELTEngineDefs.CFG_MAX_CONNECT_ATTEMPTS,
                    props.getAttributeIntValue(ELTEngineDefs.CFG_MAX_CONNECT_ATTEMPTS,
                                               ELTEngineDefs.DFLT_MAX_CONNECT_ATTEMPTS_TO_SERVER)));
                final long pause = server.getAttributeLongValue(ELTEngineDefs.CFG_TIMEOUT_BETWEEN_ATTEMPTS,
                    props.getAttributeLongValue(ELTEngineDefs.CFG_TIMEOUT_BETWEEN_ATTEMPTS,
                                                ELTEngineDefs.DFLT_TIMEOUT_BETWEEN_ATTEMPTS));
                for (int attempt = 0; attempt < attempts; attempt++)
                {
                    // Checked before every attempt, so a forced disconnect or `uninitialize` ends
                    // the loop within one attempt.
                    if (dispatcher.isDisconnectForced() || uninitialized_)
                        return;
                    if (attempt > 0)
                    {
                        // The flags are checked again right after this wait, so a disconnect
                        // forced during the pause does not lead to another attempt.
                        dispatcher.waitForForcedDisconnect(pause);
                        if (dispatcher.isDisconnectForced() || uninitialized_)
                            return;
                    }
                    try
                    {
                        ELTSystem.getLogFacility().info().write(dispatcher, 1,
                            new Object[] {"Connecting to ", server.getAttributeStringValueSubst(ELTEngineDefs.CFG_IP_ADDRESS, null),
                                ":", server.getAttributeStringValueSubst(ELTEngineDefs.CFG_PORT, null), "..."});
                        // A failure to create the socket or of the handshake throws `IOException`,
                        // which is caught below and counted as a failed attempt.
                        Socket socket = SocketFactoryManager.createClientSocket(server);
                        SocketFactoryManager.startHandshakeIfNecessary(socket, server);
                        dispatcher.setSocket(socket);
                        synchronized (this)
                        {
                            // Recorded so that a later connect that keeps the last used server
                            // starts here.
                            currentServer_ = index;
                        }
                        return;
                    }
                    catch (IOException e)
                    {
                        // The attempt and server numbers are logged counting from 1.
                        ELTSystem.getLogFacility().warning().write(dispatcher, 1,
                            new Object[] {"Connect attempt ", Integer.valueOf(attempt + 1), " of ", Integer.valueOf(attempts),
                                " to server #", Integer.valueOf(index + 1), " failed: ", e});
                    }
                }
            }
        }
        // Reached only after every attempt has failed. For example, 2 cycles of 3 servers with 2
        // attempts each make 12 attempts.
        dispatcher.getState().enterState(ELTEngineDefs.CONNECTION_STATE_SERVER_UNREACHABLE);
    }

    @Override
    public void onDisconnect()
    {
        final ELTClientDispatcher dispatcher = clientDispatcher();
        // Only a session that dropped without an explicit logout or stop is connected again.
        if (!dispatcher.isAutoReconnect()
            || uninitialized_
            || dispatcher.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT)
            || dispatcher.isDisconnectForced()
            || dispatcher.isOnHold()
            || dispatcher.getStandbyMode()
            || dispatcher.isMaintenanceMode())
        {
            return;
        }
        // Moves the starting point on by one for the next `onConnect`, which wraps it with a
        // modulo.
        if (dispatcher.isForceConnectToNextServer())
        {
            synchronized (this)
            {
                currentServer_++;
            }
        }
        startReconnector();
    }

    /**
     * Starts the reconnector thread unless one is running already.
     */
    void startReconnector()
    {
        final ELTClientDispatcher dispatcher = clientDispatcher();
        // The check and the store happen under one lock, so two disconnects close together start
        // only one thread.
        synchronized (reconnectorHolder_)
        {
            if (reconnectorHolder_.getObject() != null || uninitialized_)
                return;
            Thread reconnector = new Thread(new Runnable()
            {
                public void run()
                {
                    reconnect(dispatcher);
                }
            }, "Reconnector " + dispatcher.getConnectionName());
            // A daemon thread, so a pending reconnect does not keep the JVM alive.
            reconnector.setDaemon(true);
            // Stored before `start` so the holder names the thread from its first step. The
            // thread's `finally` block needs this same lock and so cannot clear the holder
            // earlier.
            reconnectorHolder_.setObject(reconnector);
            reconnector.start();
        }
    }

    private void reconnect(ELTClientDispatcher dispatcher)
    {
        // Read once per reconnector run, so a changed delay applies from the next run.
        final long delay = dispatcher.getConnectionProperties().getAttributeLongValue(
            ELTEngineDefs.CFG_AUTO_RECONNECT_DELAY, ELTEngineDefs.DFLT_AUTO_RECONNECT_DELAY);
        try
        {
            // Each pass waits first and then tries, so the first reconnect also comes after the
            // delay.
            while (!uninitialized_ && !dispatcher.isSessionActive())
            {
                dispatcher.waitForForcedDisconnect(delay);
                // The same stop conditions as `onDisconnect`, checked again because they may have
                // changed during the wait.
                if (uninitialized_ || dispatcher.isDisconnectForced() || dispatcher.isOnHold()
                    || dispatcher.getStandbyMode() || dispatcher.isMaintenanceMode())
                {
                    return;
                }
                ELTSystem.getLogFacility().info().write(dispatcher, 1, "Reconnecting...");
                try
                {
                    // A rejected logon is only logged and the loop tries again. Any other runtime
                    // exception ends the thread through the outer catch.
                    dispatcher.startRunning();
                }
                catch (ELTInvalidLogonException e)
                {
                    ELTSystem.getLogFacility().warning().write(dispatcher, 1,
                        new Object[] {"Reconnect failed: ", e.getMessage()});
                }
            }
        }
        catch (RuntimeException e)
        {
            ELTSystem.getLogFacility().error().write(dispatcher, 0, new Object[] {"Reconnector stopped: ", e});
        }
        finally
        {
            // Cleared in `finally`, even after an exception, so the next `onDisconnect` can start
            // a new reconnector.
            synchronized (reconnectorHolder_)
            {
                reconnectorHolder_.setObject(null);
            }
        }
    }

    @Override
    public void uninitialize()
    {
        // Only sets the flag. A running connect loop or reconnector stops at its next check.
        uninitialized_ = true;
    }
}
