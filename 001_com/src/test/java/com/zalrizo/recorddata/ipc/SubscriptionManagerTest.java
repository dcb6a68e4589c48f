/*
 * Runs SubscriptionManager's main with a properties file and a free port set in the system
 * property SubscriptionManagerTest.port. Two loopback clients then send lines such as SIBM and
 * UIBM. The Engine records doSubscribe and doUnsubscribe calls on a static queue and answers
 * snapshot requests through the static manager. LineFormatter turns snapshots and updates into
 * text lines that the clients read with readLine. Updates are pushed by posting a task to the
 * Multiplexor.
 */
package com.zalrizo.recorddata.ipc;

import static org.junit.Assert.assertEquals;

import com.zalrizo.app.service.IService;
import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.formatter.Formatter;
import com.zalrizo.nio.multiplexor.Multiplexor;
import com.zalrizo.properties.Properties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * SubscriptionManager started by its main (App with the service of
 * SubscriptionManagerTest.properties): a connection that subscribes to an instrument gets its
 * snapshot and its updates, not those of another instrument, and the engine is subscribed to an
 * instrument only while a connection wants it.
 */
public class SubscriptionManagerTest
{
    /**
     * Static because the Engine is built inside the started program, not by the test.
     */
    static final BlockingQueue<String> engineCalls = new LinkedBlockingQueue<String>();
    /**
     * Volatile because it is written on the main thread in the Engine constructor and read in
     * tasks run by the Multiplexor.
     */
    static volatile SubscriptionManager<String> manager;

    /** The service of the properties: the engine behind the manager; it answers a snapshot request. */
    public static class Engine implements IService, SubscriptionManager.ISubscriptionEngine
    {
        public Engine(Properties properties) throws Exception
        {
            manager = new SubscriptionManager<String>(properties, this);
        }

        public void doSubscribe(String instrument)
        {
            engineCalls.add("subscribe " + instrument);
        }

        public void doUnsubscribe(String instrument)
        {
            engineCalls.add("unsubscribe " + instrument);
        }

        public void sendSnapshot(String instrument, Object onlyForSubscriber)
        {
            // The later reads show that the first connection gets no second IBM snapshot when the
            // second subscribes, so a snapshot reaches only the requesting connection.
            manager.sendSnapshot(instrument, "snapshot", onlyForSubscriber);
        }
    }

    /** Formats snapshots and updates as text lines: "R|instrument|data" and "U|instrument|data". */
    public static class LineFormatter extends Formatter<String>
    {
        public void formatSnapshot(String subject, String data)
        {
            format('R', subject, data);
        }

        public void formatUpdate(String subject, String data)
        {
            format('U', subject, data);
        }

        private void format(char type, String subject, String data)
        {
            // Clearing first leaves just this line in the buffer.
            buffer_.clear();
            // For example, formatUpdate("IBM", "i1") writes "U|IBM|i1\n".
            ByteUtils.putASCIIStringToBytes(type + "|" + subject + "|" + data + "\n", buffer_);
        }
    }

    private static void sendUpdates(final String... instrumentsAndData) throws Exception
    {
        // The sends run in one posted task on the Multiplexor, so the updates go out in the order
        // given.
        Multiplexor.instance().postTaskSafe(new Runnable()
        {
            public void run()
            {
                // Arguments are read in pairs: instrument at the even index, data at the odd one.
                for (int i = 0; i < instrumentsAndData.length; i += 2)
                {
                    manager.sendUpdateToConnections(instrumentsAndData[i], instrumentsAndData[i + 1]);
                }
            }
        });
    }

    @Test
    public void subscribersGetTheirInstrumentsUpdatesOnly() throws Exception
    {
        int port = CommandChannelTest.freePort();
        System.setProperty("SubscriptionManagerTest.port", String.valueOf(port));
        CommandChannelTest.startMain(SubscriptionManager.class.getName(), getClass().getResource("SubscriptionManagerTest.properties").getPath());

        Socket first = CommandChannelTest.connect(port);
        Socket second = CommandChannelTest.connect(port);
        try
        {
            OutputStream firstOut = first.getOutputStream();
            BufferedReader firstIn = new BufferedReader(new InputStreamReader(first.getInputStream(), "US-ASCII"));
            BufferedReader secondIn = new BufferedReader(new InputStreamReader(second.getInputStream(), "US-ASCII"));

            firstOut.write("SIBM\n".getBytes("US-ASCII"));
            firstOut.flush();
            assertEquals("subscribe IBM", engineCalls.poll(5, TimeUnit.SECONDS));
            assertEquals("R|IBM|snapshot", firstIn.readLine());
            // Both subscriptions go in one write, each on its own line.
            second.getOutputStream().write("SIBM\nSMSFT\n".getBytes("US-ASCII"));
            second.getOutputStream().flush();
            assertEquals("R|IBM|snapshot", secondIn.readLine());
            assertEquals("R|MSFT|snapshot", secondIn.readLine());
            // IBM is already subscribed at the engine: only MSFT is asked for
            assertEquals("subscribe MSFT", engineCalls.poll(5, TimeUnit.SECONDS));

            // MSFT m1 goes to the second client only, IBM i1 to both, ORCL o1 to neither since no
            // one subscribed, and MSFT m2 to the second; hence first reads i1 and second reads m1,
            // i1, m2 in that order.
            sendUpdates("MSFT", "m1", "IBM", "i1", "ORCL", "o1", "MSFT", "m2");
            assertEquals("U|IBM|i1", firstIn.readLine());
            assertEquals("U|MSFT|m1", secondIn.readLine());
            assertEquals("U|IBM|i1", secondIn.readLine());
            assertEquals("U|MSFT|m2", secondIn.readLine());

            // the engine keeps IBM while the second connection holds it; closing that one
            // releases IBM and MSFT
            firstOut.write("UIBM\n".getBytes("US-ASCII"));
            firstOut.flush();
            // No unsubscribe within 300 ms, because the second connection still holds IBM.
            assertEquals(null, engineCalls.poll(300, TimeUnit.MILLISECONDS));
            // Closing the connection drops both of its instruments. The two unsubscribes come in
            // no fixed order, hence the TreeSet.
            second.close();
            Set<String> released = new TreeSet<String>();
            released.add(engineCalls.poll(5, TimeUnit.SECONDS));
            released.add(engineCalls.poll(5, TimeUnit.SECONDS));
            assertEquals("[unsubscribe IBM, unsubscribe MSFT]", released.toString());
            sendUpdates("IBM", "i2");
            Thread.sleep(200);
            // ready() is false because the i2 update was not sent to the first connection after
            // its unsubscribe; the 200 ms sleep gives it time to arrive if it were.
            assertEquals(false, firstIn.ready());
        }
        finally
        {
            first.close();
            second.close();
        }
    }
}
