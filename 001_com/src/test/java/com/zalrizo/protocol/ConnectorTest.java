/*
 * Runs a connect with unlimited attempts against a connection that is always refused, and checks
 * that close ends the thread that waits inside connect. It does this twice: once with a long pause
 * between attempts, and once with a reconnect window that has not opened yet.
 */
package com.zalrizo.protocol;

import static org.junit.Assert.assertFalse;

import com.zalrizo.protocol.sockets.TCPConnectorSpec;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Connecting to a peer that refuses, with unlimited attempts.
 */
public class ConnectorTest
{
    @Test(timeout = 20000)
    public void closeEndsAConnectThatWaitsToRetry() throws Exception
    {
        // Window times are formatted in UTC to match reconnectTimezone and set six and seven hours
        // ahead, so the window is shut when the test runs.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // waiting between attempts, and waiting for a reconnect interval that opens in six hours
        String[] configs = {
            "<Connector maxConnectAttempts=\"-1\" timeoutBetweenAttempts=\"600000\"/>",
            "<Connector maxConnectAttempts=\"-1\" waitForReconnectInterval=\"true\" reconnectTimezone=\"UTC\""
                + " reconnectStart=\"" + time.format(new Date(now + 6 * 3600000L)) + "\""
                + " reconnectEnd=\"" + time.format(new Date(now + 7 * 3600000L)) + "\"/>" };
        for (String config : configs)
        {
            final TCPConnectorSpec spec = new TCPConnectorSpec(XMLData.valueOf("<?xml version=\"1.0\"?>\n" + config));
            // getSpec hands back the parsed spec and createConnection always throws, so every
            // attempt fails and connect has to wait before the next one.
            final Connector connector = new Connector(spec, null)
            {
                protected IConnectorSpec getSpec()
                {
                    return spec;
                }

                protected IConnection createConnection() throws IOException
                {
                    throw new IOException("Connection refused");
                }
            };
            Thread connecting = new Thread(() -> {
                try
                {
                    connector.connect(null, null);
                }
                catch (Exception e)
                {
                }
            });
            // A daemon thread cannot keep the JVM alive if close fails to end it.
            connecting.setDaemon(true);
            connecting.start();
            while (connecting.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
            connector.close();
            connecting.join(3000);
            assertFalse("connect goes on after close: " + config, connecting.isAlive());
        }
    }
}
