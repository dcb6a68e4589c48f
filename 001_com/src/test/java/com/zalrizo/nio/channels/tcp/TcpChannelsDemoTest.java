package com.zalrizo.nio.channels.tcp;

import static org.junit.Assert.assertNotNull;

import com.zalrizo.eventsrvc.sockets.ChildJvm;
import com.zalrizo.nio.channels.tcp.tests.simple.TcpChannelsTest;

import java.io.File;

import org.junit.Test;

/**
 * The TcpChannel demo started from its main in its own JVM: App makes the server and the client
 * channel (through its (Properties) constructor) from the demo's properties, and they exchange
 * their messages on loopback.
 */
public class TcpChannelsDemoTest {

    @Test(timeout = 30000)
    public void clientAndServerExchangeTheirMessages() throws Exception {
        // Runs TcpChannelsTest's main in a separate JVM with the current directory as its working
        // directory.
        ChildJvm demo = new ChildJvm(new File("."), TcpChannelsTest.class.getName());
        try {
            // Waits up to 20 s for this exact line, inside the 30 s test timeout; a null result
            // fails the test.
            assertNotNull("server's reply", demo.await("Client got message: <Reply from Server. Got your 'I am a client message'.>", 20000));
        } finally {
            // Stopped in finally so the child JVM never outlives the test.
            demo.stop();
        }
    }
}
