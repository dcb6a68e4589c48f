/*
 * Starts a JDK HttpServer on a loopback ephemeral port whose handler records the request method,
 * its Content-Type header and its raw body. It then calls HttpUtils.uploadFile on a temporary file
 * while System.out is captured, and checks the exact multipart body and that the printed output
 * begins with the 200 status line. The handler thread and the test thread share the recorded
 * request through an AtomicReference. The server is stopped and System.out is restored in a
 * finally block before any assertion runs.
 */
package com.zalrizo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * HttpUtils.uploadFile, what HttpUtils' main calls, against a small HTTP server on 127.0.0.1 (an
 * ephemeral port, the main's path): the file arrives as the multipart part "file" of a POST, and
 * the server's response is printed.
 */
public class HttpUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void fileIsPostedAsMultipartPart() throws Exception {
        final AtomicReference<String> request = new AtomicReference<String>();
        // Port 0 lets the operating system pick a free port; the URL built below reads it back
        // through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tabbed/api/upload", exchange -> {
            // ISO-8859-1 maps each byte to exactly one char, so the raw body, CRLFs included,
            // survives for the exact comparison below.
            request.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                + new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        PrintStream saved = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            File file = temp.newFile("a.out");
            Files.write(file.toPath(), "uploaded content".getBytes("ISO-8859-1"));
            System.setOut(new PrintStream(printed, true));
            // uploadFile prints to the swapped stream, which is how its output reaches printed.
            HttpUtils.uploadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/tabbed/api/upload", file.getPath());
        } finally {
            System.setOut(saved);
            server.stop(0);
        }

        String received = request.get();
        assertTrue(received, received != null && received.startsWith("POST multipart/form-data; boundary="));
        // The boundary is the Content-Type text after "boundary=", up to the first ';' or the
        // newline that separates header from body, e.g. "POST multipart/form-data;
        // boundary=xyz\n..." gives "xyz".
        String boundary = received.substring("POST multipart/form-data; boundary=".length()).split("[;\n]")[0];
        String body = received.substring(received.indexOf('\n') + 1);
        assertEquals("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"a.out\"\r\n"
            + "Content-Type: application/octet-stream\r\n"
            + "Content-Transfer-Encoding: binary\r\n"
            + "\r\n"
            + "uploaded content\r\n"
            + "--" + boundary + "--\r\n", body);
        assertTrue(printed.toString(), printed.toString().startsWith("HTTP/1.1 200 OK"));
    }
}
