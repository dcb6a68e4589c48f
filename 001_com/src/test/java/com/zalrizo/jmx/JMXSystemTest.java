/*
 * Starts GlobalSystem from a bootstrap document whose JMXSystem entry points to a temporary config
 * file. That file enables an HTML adaptor on a free port with a user name and password. The test
 * polls the port until it answers, expects 401 without credentials and 200 with Basic credentials,
 * and always uninitializes GlobalSystem afterwards.
 */
package com.zalrizo.jmx;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/**
 * The JMXSystem that GlobalSystem starts from the bootstrap (one per process).
 */
public class JMXSystemTest {

    @Test
    public void theHtmlAdaptorOfAConfiguredUserAsksForItsLogin() throws Exception {
        int port;
        // Port 0 asks the OS for any free port; try-with-resources closes the socket so the
        // adaptor can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File config = File.createTempFile("jmx", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), ("<JMXSystem><LocalMBeanServer defaultDomain=\"JMXSystemTest\"/><HtmlAdapter port=\""
                + port + "\" user=\"admin\" password=\"secret\"/></JMXSystem>").getBytes("US-ASCII"));
        GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><JMXProcess><GlobalSystem><JMXSystem configDataResource=\"file://"
                + config.getPath() + "\"/></GlobalSystem></JMXProcess></Bootstrap>"), "JMXProcess");
        try {
            int anonymous = -1;
            // Up to 50 tries 100 ms apart, about 5 seconds: an IOException means nothing is
            // listening on the port yet; -1 means no response code so far.
            for (int i = 0; i < 50 && -1 == anonymous; i++) {
                try {
                    anonymous = ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode();
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            // Without credentials the adaptor should answer 401 Unauthorized.
            assertEquals(401, anonymous);
            HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // The Basic header carries "admin:secret" in Base64, matching the user and password
            // written to the config.
            login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes("US-ASCII")));
            assertEquals(200, login.getResponseCode());
        } finally {
            // Runs even if an assertion fails, so the adaptor and its port do not outlive the
            // test.
            GlobalSystem.uninitialize();
        }
    }
}
