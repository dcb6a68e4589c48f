/*
 * Runs CommandChannel's main on a daemon thread with a properties file found beside this class,
 * after setting the system property CommandChannelTest.port to a free port. It then connects on
 * loopback, writes raw bytes, and reads the commands that the Handler, built inside the started
 * program, puts on a static queue. The freePort, startMain and connect helpers are also used by
 * SubscriptionManagerTest.
 */
package com.zalrizo.recorddata.ipc;

import static org.junit.Assert.assertEquals;

import com.zalrizo.app.service.IService;
import com.zalrizo.properties.Properties;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * CommandChannel started by its main (App with the service of CommandChannelTest.properties):
 * each line a client sends on the port reaches the handler as one trimmed command.
 */
public class CommandChannelTest
{
    /**
     * Static because the Handler is constructed inside the started program, not by the test, so
     * the queue is the only link between them.
     */
    static final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();

    /** The service of the properties: a CommandChannel whose listener keeps the commands. */
    public static class Handler implements IService, CommandChannel.IListener
    {
        public Handler(Properties properties) throws Exception
        {
            // The channel is not kept in a field; passing this as its listener is what routes
            // lines to doCommand.
            new CommandChannel(properties, this);
        }

        public void doCommand(String cmd)
        {
            commands.add(cmd);
        }
    }

    static int freePort() throws Exception
    {
        // Bound to loopback with a backlog of one and closed before returning, so another process
        // could take the port before the channel binds it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Runs the program's main on a daemon thread (its multiplexor loop never returns). */
    static void startMain(final String mainClass, final String properties) throws Exception
    {
        Thread thread = new Thread(mainClass)
        {
            public void run()
            {
                try
                {
                    // The cast to Object passes the String array as the single argument of main
                    // instead of spreading it as varargs.
                    Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[] { properties });
                }
                catch (Exception e)
                {
                    // A failure is only printed; the test then fails when connect gives up.
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    static Socket connect(int port) throws Exception
    {
        // Retries refused connections every 50 ms for up to 10 seconds while main is still
        // starting to listen.
        long deadline = System.currentTimeMillis() + 10000;
        for (;;)
        {
            try
            {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(5000);
                return socket;
            }
            catch (java.net.ConnectException e)
            {
                if (System.currentTimeMillis() > deadline)
                {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void linesSentOnThePortReachTheHandler() throws Exception
    {
        int port = freePort();
        System.setProperty("CommandChannelTest.port", String.valueOf(port));
        startMain(CommandChannel.class.getName(), getClass().getResource("CommandChannelTest.properties").getPath());

        Socket socket = connect(port);
        try
        {
            OutputStream out = socket.getOutputStream();
            // "BUY IBM 100\n" gives "BUY IBM 100". The blank "  \n" yields no command. "  status
            // \n" is trimmed to "status". "hal" has no newline and is held back.
            out.write("BUY IBM 100\n  \n  status \nhal".getBytes("US-ASCII"));
            out.flush();
            assertEquals("BUY IBM 100", commands.poll(5, TimeUnit.SECONDS));
            assertEquals("status", commands.poll(5, TimeUnit.SECONDS));
            // a line cut in two reaches the handler once its end arrives
            Thread.sleep(200);
            // An empty queue after 200 ms shows that the unfinished "hal" was not delivered early.
            assertEquals(null, commands.poll());
            out.write("t\n".getBytes("US-ASCII"));
            out.flush();
            // The held "hal" and the new "t\n" join into "halt".
            assertEquals("halt", commands.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            socket.close();
        }
    }
}
