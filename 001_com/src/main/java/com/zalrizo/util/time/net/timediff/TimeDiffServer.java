/*
 * Listens on every interface at the configured port. For each connection it starts a handler
 * thread that reads 8-byte times from the client and logs local minus remote time in milliseconds.
 * The listener ServerSocket is published in serverSocketHolder, so interrupt() can set stopped and
 * close it; this makes accept() throw and ends run(). The outer finally in run() then interrupts
 * and joins every handler still in clientHandlers, and each handler closes its own socket. main
 * starts the listener, waits for "exit" or end of input, then interrupts and joins it.
 */
package com.zalrizo.util.time.net.timediff;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Server side.
 */
public class TimeDiffServer
    extends Thread
{
    private final int port;

    // Threading...
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Shared between run() and interrupt(); the array doubles as the lock guarding its one slot.
     */
    private final ServerSocket[] serverSocketHolder = new ServerSocket[] { null };

    public TimeDiffServer()
    {
        TimeDiffConfig cfg = new TimeDiffConfig(System.getProperties());
        this.port = cfg.getPort();

        this.setName("0.0.0.0:" + this.port + " listener");
    }


    @Override
    public void interrupt()
    {
        super.interrupt();

        this.stopped.set(true);

        // Closing the listener socket is what stops run(): a blocked accept() throws, the failure
        // is not logged because stopped is set, and the outer loop ends.
        synchronized(this.serverSocketHolder)
        {
            TimeDiffUtils.close(this.serverSocketHolder[0]);
        }
    }

    @Override
    public void run()
    {
        ServerSocket serverSocket = null;
        // Handler threads still in play; additions and self-removals synchronize on the set
        // itself, and the final finally block drains it.
        final Set<Thread> clientHandlers = new HashSet<Thread>();
        try
        {
            // Each pass builds and binds a fresh ServerSocket. If bind or accept fails while not
            // stopped, the error is logged, the socket is closed and the next pass starts at once.
            while (! this.stopped.get())
            {
                try
                {
                    serverSocket = new ServerSocket();
                    synchronized (this.serverSocketHolder)
                    {
                        this.serverSocketHolder[0] = serverSocket;
                    }
                    serverSocket.bind(new InetSocketAddress("0.0.0.0", this.port));

                    TimeDiffLogger.log(serverSocket, " is ready!");

                    // Only an exception leaves this loop, whether from a failed accept or from
                    // interrupt() closing the socket.
                    while (true)
                    {
                        final Socket clientSocket = serverSocket.accept();
                        synchronized (clientHandlers)
                        {
                            // The anonymous handler starts itself in its instance initializer, so
                            // it is already running when it is added to the set.
                            clientHandlers.add(new Thread(clientSocket + " handler")
                            {
                                {
                                    start();
                                }

                                // Closing the client socket makes a blocked readLong throw, since
                                // interrupting a thread does not wake a plain socket read.
                                @Override
                                public void interrupt()
                                {
                                    super.interrupt();

                                    TimeDiffUtils.close(clientSocket);
                                }

                                @Override
                                public void run()
                                {
                                    TimeDiffLogger.log(clientSocket, ": accepted");

                                    try
                                    {
                                        DataInputStream dis = new DataInputStream(
                                                new BufferedInputStream(
                                                        clientSocket.getInputStream()));

                                        // readLong blocks for 8 bytes, and the local time is taken
                                        // after it returns, so the logged difference also includes
                                        // transit and buffering delay. For example, remote 1000
                                        // and local 1050 log 50 ms.
                                        while (! TimeDiffServer.this.stopped.get())
                                        {
                                            long remoteTimeMillis = dis.readLong();
                                            long localTimeMillis = System
                                                    .currentTimeMillis();

                                            TimeDiffLogger.log(
                                                    clientSocket,
                                                    ": difference (local-remote): ",
                                                    localTimeMillis - remoteTimeMillis,
                                                    "ms; remote time: ",
                                                    remoteTimeMillis,
                                                    " (",
                                                    TimeDiffDateFormatter
                                                            .formatTimemillis(remoteTimeMillis),
                                                    "); localTime: ",
                                                    localTimeMillis,
                                                    " (",
                                                    TimeDiffDateFormatter
                                                            .formatTimemillis(localTimeMillis),
                                                    ")");
                                        }
                                    }
                                    catch (Throwable t)
                                    {
                                        if (!TimeDiffServer.this.stopped.get()
                                                && !(t instanceof EOFException))
                                        {
                                            TimeDiffLogger.log(t);
                                        }

                                        // Once stopped, the listener's finally loop iterates the
                                        // set without holding its lock, so a handler removes
                                        // itself only while the server is still running.
                                        if (!TimeDiffServer.this.stopped.get())
                                        {
                                            synchronized (clientHandlers)
                                            {
                                                clientHandlers.remove(this);
                                            }
                                        }
                                    }
                                    finally
                                    {
                                        TimeDiffUtils.close(clientSocket);
                                    }
                                }
                            });
                        }
                    }
                }
                catch (Throwable t)
                {
                    if (!this.stopped.get())
                        TimeDiffLogger.log(t);
                }
                finally
                {
                    TimeDiffUtils.close(serverSocket);
                }
            }
        }
        finally
        {
            // On shutdown each handler is interrupted, which closes its socket, and then joined,
            // so run() returns only after the remaining handlers finish.
            TimeDiffUtils.close(serverSocket);

            for (Thread ch : clientHandlers)
            {
                ch.interrupt();
                try
                {
                    ch.join();
                }
                catch (Throwable th)
                {
                    // Ignore.
                }
            }
        }
    }


    public static void main(String[] args) throws Exception
    {
        TimeDiffServer server = new TimeDiffServer();
        server.start();

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.println("Type <exit> to stop.");
        String line;
        while ((line = br.readLine()) != null && ! "exit".equalsIgnoreCase(line))
        {
            // Do nothing
        }

        // interrupt() sets stopped and closes the listener socket; join waits until run() has
        // stopped every handler.
        server.interrupt();
        server.join();
    }
}
