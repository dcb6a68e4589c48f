/*
 * Runs the broker daemon on a single-thread executor from an inline config with ECHO and
 * Terminator servants, and writes a client bootstrap pointing the tools at the daemon's port. It
 * polls ListServants until its captured output names ECHO, calls TerminateDaemon against the
 * Terminator servant, and waits for the daemon's run to return 0. GlobalSystem's config data and
 * log facility, and System.out, are saved before each test and restored after it, because the
 * daemon and the tools set them in this same JVM.
 */
package com.zalrizo.net.broker.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.net.broker.cmdline.tools.ListServants;
import com.zalrizo.net.broker.cmdline.tools.TerminateDaemon;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The communication broker daemon on 127.0.0.1 with the command-line tools against it: ListServants
 * lists the daemon's servants, TerminateDaemon stops it through its terminator servant and the
 * daemon's run ends with exit code 0.
 */
public class DaemonWithToolsTest {

    private XMLData savedConfigData;
    private ILogFacility savedLogFacility;
    private PrintStream savedOut;
    private ExecutorService executor;

    @Before
    public void setUp() {
        // The tools set GlobalSystem's config data and log facility as a process of their own does.
        savedConfigData = GlobalSystem.getConfigData();
        savedLogFacility = GlobalSystem.getLogFacility();
        savedOut = System.out;
        // One thread runs the daemon's blocking run; shutdownNow in tearDown interrupts it if the
        // test ends before the daemon stops.
        executor = Executors.newSingleThreadExecutor();
    }

    @After
    public void tearDown() {
        System.setOut(savedOut);
        GlobalSystem.setConfigData(savedConfigData);
        GlobalSystem.setLogFacility(savedLogFacility);
        executor.shutdownNow();
    }

    /**
     * Binds port 0 on loopback, returns the port the operating system chose and closes the socket
     * so the daemon can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * System.out is process-wide, so anything printed from any thread while the tool runs lands in
     * the buffer; the finally restores the previous stream even when the tool throws.
     */
    private static String runTool(Runnable tool) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream previous = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            tool.run();
        } finally {
            System.setOut(previous);
        }
        return out.toString();
    }

    /**
     * The timeout bounds the whole test, including the polling loop and the wait for the daemon.
     */
    @Test(timeout = 60000)
    public void toolsListTheServantsAndTerminateTheDaemon() throws Exception {
        int port = freePort();
        // The Terminator gets a port from a second freePort call, apart from the server port the
        // tools connect to.
        final XMLData daemonConfig = XMLData.valueOf(
            "<CommBrokerDaemon serviceClass=\"com.zalrizo.net.broker.daemon.CommBroker\" registrar=\"Registry\">"
          + "<Terminator port=\"" + freePort() + "\" passcode=\"shutdown\"/>"
          + "<Server serverAddress=\"127.0.0.1\" serverPort=\"" + port + "\"/>"
          + "<ServantList>"
          + "<Servant class=\"com.zalrizo.net.broker.servant.EchoServant\" name=\"ECHO\"/>"
          + "<Servant class=\"com.zalrizo.net.broker.servant.TerminatorServant\" name=\"Terminator\"/>"
          + "</ServantList></CommBrokerDaemon>");
        File client = Files.createTempFile("client", ".xml").toFile();
        client.deleteOnExit();
        Files.write(client.toPath(), ("<Tools><CommunicationBroker registrar=\"Registry\">"
          + "<Server clientRemoteAddress=\"127.0.0.1\" clientRemotePort=\"" + port + "\"/>"
          + "</CommunicationBroker></Tools>").getBytes("UTF-8"));
        // The same bootstrap file and five-second timeout serve both tools.
        final String[] toolArgs = { "-bootstrapDataFile", client.getPath(), "-timeout", "5s" };

        // The Callable returns DaemonMain.run's result, read below as the daemon's exit code.
        Future<Integer> daemon = executor.submit(new Callable<Integer>() {
            public Integer call() throws Exception {
                // As DaemonMain.main does before its run method.
                DaemonMain.initializeGlobalSystem(daemonConfig);
                return DaemonMain.run(daemonConfig, false, true);
            }
        });

        String listing = "";
        // The daemon may not be listening yet, so ListServants is retried up to 50 times, 100 ms
        // apart, and stops as soon as ECHO appears.
        for (int i = 0; i < 50 && !listing.contains("ECHO"); i++) {
            Thread.sleep(100);
            listing = runTool(new Runnable() {
                public void run() {
                    ListServants.main(toolArgs);
                }
            });
        }
        // Each servant name is expected after a tab in the listing.
        assertTrue(listing, listing.contains("\tECHO") && listing.contains("\tTerminator"));

        String terminated = runTool(new Runnable() {
            public void run() {
                // The four shared arguments, plus the servant to address and the terminate flag.
                TerminateDaemon.main(new String[] { toolArgs[0], toolArgs[1], toolArgs[2], toolArgs[3],
                    "-servant", "Terminator", "-terminate", "true" });
            }
        });
        assertTrue(terminated, terminated.contains("Terminator"));
        // get throws TimeoutException if the daemon's run has not ended within 20 seconds, failing
        // the test.
        assertEquals(Integer.valueOf(0), daemon.get(20, TimeUnit.SECONDS));
    }
}
