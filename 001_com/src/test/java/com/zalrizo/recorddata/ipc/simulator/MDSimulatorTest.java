/*
 * Starts the market data simulator's main on a daemon thread, passing its configuration directory
 * and two free loopback ports as system properties, then connects as a subscriber. It checks the
 * replies to the subscription line in order. It then sends rate commands on the command port and
 * checks that updates stop at rate 0 and come back at rate 500.
 */
package com.zalrizo.recorddata.ipc.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The simulator started as its main does, with the shipped configuration and data on free ports:
 * a subscriber gets the snapshot and then the updates the data file replays.
 */
public class MDSimulatorTest
{
    /**
     * Binds to port 0 so the system picks an unused loopback port, and returns that port once
     * try-with-resources has closed the socket.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return s.getLocalPort();
        }
    }

    @Test(timeout = 20000)
    public void subscribedInstrumentGetsUpdates() throws Exception
    {
        File dir = new File("config/mdsimulator");
        int port = freePort();
        // The properties are set before the simulator thread starts, so they are in place when
        // main runs.
        System.setProperty("mdsim.dir", dir.getAbsolutePath());
        System.setProperty("mdsim.port", Integer.toString(port));
        int commandPort = freePort();
        System.setProperty("mdsim.commandPort", Integer.toString(commandPort));
        final String config = new File(dir, "mdsim.properties").getAbsolutePath();
        Thread main = new Thread("MDSimulator.main")
        {
            @Override
            public void run()
            {
                try
                {
                    MDSimulator.main(new String[] {config});
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // Daemon, so the simulator thread cannot keep the JVM alive after the test ends.
        main.setDaemon(true);
        main.start();

        Socket socket = null;
        // Retries the connection every 100 ms while the simulator starts up; the assert fails
        // after 100 refused attempts, about 10 seconds, or as soon as the main thread has died.
        for (int i = 0; socket == null; i++)
        {
            try
            {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
            }
            catch (java.net.ConnectException e)
            {
                assertTrue("simulator not listening", i < 100 && main.isAlive());
                Thread.sleep(100);
            }
        }
        try
        {
            // Each read gives up after 5 seconds instead of waiting for the 20 second test
            // timeout.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write("SIBM\n".getBytes("US-ASCII"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            // snapshot, the update sent with it, then the data file's IBM updates (bid 100.25 x 300,
            // 100.30 x 400, ask 100.50 x 200) as the timer replays them
            assertEquals("R|IBM0", in.readLine());
            assertTrue(in.readLine().startsWith("U|0|"));
            // Prices arrive scaled by 10^8: 100.25 becomes 10025000000 and 100.50 becomes
            // 10050000000; either of the file's two IBM bids is accepted as this line's bid.
            String[] update = in.readLine().split("\\|");
            assertEquals("U", update[0]);
            assertEquals("0", update[1]);
            assertTrue(update[2] + "x" + update[3], update[2].equals("10025000000") && update[3].equals("300")
                || update[2].equals("10030000000") && update[3].equals("400"));
            assertEquals("10050000000", update[4]);
            assertEquals("200", update[5]);

            // rate 0 pauses the updates; once the rate is set again they resume
            Socket commands = new Socket(InetAddress.getLoopbackAddress(), commandPort);
            try
            {
                commands.getOutputStream().write("update rate 0\n".getBytes("US-ASCII"));
                commands.getOutputStream().flush();
                // Drains whatever has arrived; the outer loop ends only after a 500 ms pause with
                // nothing new, which shows the updates have stopped before the rate is raised
                // again.
                Thread.sleep(500);
                while (in.ready())
                {
                    while (in.ready())
                        in.read();
                    Thread.sleep(500);
                }
                commands.getOutputStream().write("update rate 500\n".getBytes("US-ASCII"));
                commands.getOutputStream().flush();
                assertTrue(in.readLine().startsWith("U|0|"));
            }
            finally
            {
                commands.close();
            }
        }
        finally
        {
            socket.close();
        }
    }
}
