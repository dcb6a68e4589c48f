/*
 * Accepts client connections on a server socket in an endless loop and hands each accepted socket
 * either to a ServerReaderThread or back to the peer as a close, depending on a ConnectionLimiter.
 * Each connection is named by its peer plus a UTC millisecond timestamp, and the same config,
 * servant, statistics providers and limiter are passed to every reader thread. The loop leaves
 * only when accept fails on a closed socket, or when a throwable other than IOException or
 * SecurityException escapes. In both cases the server socket is closed in a finally block.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.SocketCommunicationLink;
import com.zalrizo.net.broker.link.stat.IStatisticsProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;

import javax.net.ssl.SSLServerSocket;

/**
 * Accepts incoming connections on a server socket and starts a reader thread for each of them,
 * closing connections that exceed the configured limit.
 */
public class ListenerThread
    extends Thread
{
    private static final String
        ATTR_CONNECTION_LIMIT = "connectionLimit";

    private static final int
        DEFAULT_CONNECTION_LIMIT = 100;

    private final ServerSocket
        serverSocket;

    private final XMLData
        config;

    private final IServant
        servant;

    private final Collection<IStatisticsProvider>
        statisticsProviders;

    private final ConnectionLimiter
        connectionLimiter;

    /**
     * @param serverSocket
     * @param config
     * @param servant
     * @param statisticsProviders
     */
    public ListenerThread (ServerSocket serverSocket, XMLData config, IServant servant, Collection<IStatisticsProvider> statisticsProviders)
    {
        super("listening:" + toName(serverSocket));

        this.serverSocket = serverSocket;
        this.config = config;
        this.servant = servant;
        this.statisticsProviders = statisticsProviders;

        // The limit comes from the "connectionLimit" attribute and falls back to 100. A negative
        // value such as -1 is also replaced by 100, while 0 is kept as given.
        int connLimit = config.getAttributeIntegerValue(ATTR_CONNECTION_LIMIT, DEFAULT_CONNECTION_LIMIT);

        if (connLimit < 0)
        {
            connLimit = DEFAULT_CONNECTION_LIMIT;
        }

        this.connectionLimiter = new ConnectionLimiter(connLimit);

        // The field is declared at the bottom of the class but assigned here. UTC makes connection
        // names independent of the host time zone, and being private it is used only from run on
        // this thread.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds the thread name from the local address, prefixed with "SSL:" when the socket is an
     * SSLServerSocket.
     */
    static String toName (ServerSocket socket) {
        StringBuilder sb = new StringBuilder();
        if (socket instanceof SSLServerSocket) {
            sb.append("SSL:");
        }

        sb.append(SocketCommunicationLink.toString(socket.getLocalSocketAddress()));
        return sb.toString();
    }

    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run ()
    {
        GlobalSystem.getLogFacility().info().write("\tstarted");

        try
        {
            ServerSocket ss = serverSocket;

            try
            {
                while (true) {
                    try {
                        Socket clientSocket;

                        try {
                            clientSocket = ss.accept();
                        } catch (IOException ex) {
                            // An accept failure on a closed socket is rethrown to end the loop;
                            // the outer IOException handler then drops it silently, and only
                            // "ended" is logged.
                            if (ss.isClosed()) {
                                throw ex;
                            }
                            GlobalSystem.getLogFacility().error().write(ex);
                            // A failing accept such as too many open files fails again at once;
                            // pause before the next try so the loop does not spin.
                            Thread.sleep(1000);
                            continue;
                        }

                        // The connection name is the peer's name, an underscore, and the accept
                        // time formatted as yyyy-MM-dd_HH:mm:ss.SSS.
                        long connTime = System.currentTimeMillis();

                        String connectionName = SocketCommunicationLink.toName(clientSocket) + "_" + dateFormat.format(connTime);

                        GlobalSystem.getLogFacility().info().write(connectionName, "enter");

                        try
                        {
                            // A negative result means no slot was granted; otherwise the value is
                            // the count logged as remaining.
                            int connections = connectionLimiter.acquire();

                            if (connections < 0) {
                                GlobalSystem.getLogFacility().warning().write("number of connections reached its limit, closing incoming one");
                                GlobalSystem.getLogFacility().info().write(connectionName, "leave");
                                clientSocket.close();
                            } else {
                                GlobalSystem.getLogFacility().info().write("limiter.acquire", "remains " + connections + " connections");
                                ServerReaderThread.start(clientSocket, connectionName, config, servant, statisticsProviders, connectionLimiter);
                            }
                        } catch (IOException ex) {
                            GlobalSystem.getLogFacility().debug().write(ex);
                        }
                    } catch (SecurityException ex) {
                        GlobalSystem.getLogFacility().warning().write(ex.toString());
                    }
                }
            } finally
            {
                // Runs on every exit from the loop, so the server socket is closed whether accept
                // failed or another throwable escaped.
                ss.close();
            }
        }
        catch (IOException ex)
        {
        }
        catch (Throwable ex)
        {
            GlobalSystem.getLogFacility().error().write(ex);
        } finally
        {
            GlobalSystem.getLogFacility().info().write("\tended");
        }
    }

    <T extends ICommunicationLink & IStatisticsProvider> T gather (T link, Collection<? super IStatisticsProvider> res) {
        res.add(link);
        return link;
    }

    private final DateFormat dateFormat;
}
