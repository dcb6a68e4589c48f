/*
 * Checks that each configured broker server answers. For every Server entry it opens a plain
 * socket link, sends "list" to the registrar and prints the response. It then optionally times
 * repeated round trips of batches of echo messages. Output for each server is "=response" with its
 * lines, then any timing rows, or "=error" with the exception text on failure, and always a
 * closing "=" line. The echo messages come from newMessage and newString, which use a fixed seed
 * so every run sends the same payload.
 */
package com.zalrizo.net.broker.cmdline.tools;

import com.zalrizo.net.broker.daemon.DaemonMain;
import com.zalrizo.net.broker.link.IFlushableCommunicationLink;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.link.ReconnectingCommunicationLinkFactory;
import com.zalrizo.net.broker.link.SocketCommunicationLink;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class CheckConnectivity {
    
    private static final String USER_OPTION = "me";
    private static final String DEFAULT_USER = "z";
    private static final String ECHO_OPTION = "echo";
    private static final String DEFAULT_ECHO_PAYLOAD = "ECHO";
    private static final String COUNT_OPTION = "n";
    private static final String DEFAULT_COUNT = "0";
    private static final String LENGTH_OPTION = "l";
    private static final String DEFAULT_LENGTH = "0";
    private static final String BATCH_OPTION = "b";
    private static final String DEFAULT_BATCH = "1";
    private static final String FLUSH_OPTION = "f";
    private static final String DEFAULT_FLUSH = "false";
    private static final String REGISTRAR_OPTION = "registrar";
    private static final String DEFAULT_REGISTRAR = "Registry";
    private static final String SERVER_TAG = "Server";

    
    public static void main(final String[] args) {
        final CmdArgParser parser = new CmdArgParser(args);
        final Map<String, int[]> map = new HashMap<String, int[]>();
        map.put("bootstrapDataFile", new int[] {1, 1});
        map.put(USER_OPTION, new int[] {1, 0});
        map.put(ECHO_OPTION, new int[] {1, 0});
        map.put(COUNT_OPTION, new int[] {1, 0});
        map.put(LENGTH_OPTION, new int[] {1, 0});
        map.put(BATCH_OPTION, new int[] {1, 0});
        map.put(FLUSH_OPTION, new int[] {1, 0});
        parser.setValidOptionMetaData(map);
        if (!parser.isValid()) {
            System.out.println(parser.getErrorsString());
            System.out.println(CmdArgParser.generateValidSyntax(map));
            return;
        }
        final String user = parser.getOptionValue(USER_OPTION, DEFAULT_USER);
        final String echoPayload = parser.getOptionValue(ECHO_OPTION, DEFAULT_ECHO_PAYLOAD);
        // With the default count of 0, only the registrar list exchange runs and no timing is
        // done.
        final int cnt = Integer.parseInt(parser.getOptionValue(COUNT_OPTION, DEFAULT_COUNT));
        final int len = Integer.parseInt(parser.getOptionValue(LENGTH_OPTION, DEFAULT_LENGTH));
        final int batch = Integer.parseInt(parser.getOptionValue(BATCH_OPTION, DEFAULT_BATCH));
        final boolean flushIt = Boolean.parseBoolean(parser.getOptionValue(FLUSH_OPTION, DEFAULT_FLUSH));

        final String bootstrapFile = parser.getOptionValue("bootstrapDataFile");
        final XMLData bootstrapData = new XMLData(bootstrapFile);
        DaemonMain.initializeGlobalSystem(bootstrapData);
        final XMLData cbCfgData = ReconnectingCommunicationLinkFactory.findCommunicationBrokerConfig(bootstrapData, true);
        final String registar = cbCfgData.getAttributeStringValue(REGISTRAR_OPTION, DEFAULT_REGISTRAR);
        for (Iterator i = cbCfgData.getDocumentPartsByTagName(SERVER_TAG); i.hasNext();) {
            final XMLData cData = (XMLData)i.next();
            System.out.println(cData);
            try {
                final Socket socket = SocketFactoryManager.createClientSocket(cData);
                final IFlushableCommunicationLink link = new SocketCommunicationLink(socket, cData, false);
                if (flushIt) {
                    // Autoflush is switched off only when -f is true. Each send path below then
                    // calls flush itself before reading replies.
                    link.setAutoflush(false);
                }
                // A fixed seed makes the random payload identical across runs and across servers.
                final Random r = new Random(0xFEDCBA9876543210L);
                try {
                    link.send(new Message(registar, user).add("list"));
                    if (flushIt) {
                        link.flush();
                    }
                    final Message mes = link.recv();
                    System.out.println("=response");
                    for (final String l : mes) {
                        System.out.println(l);
                    }
                    if (cnt > 0) {
                        // The batch messages are built once and resent on every iteration, so
                        // message construction stays outside the timed span. A negative batch size
                        // throws when the array is created and is reported under "=error".
                        final Message[] messages = new Message[batch];
                        for (int j = 0; j < batch; ++j) {
                            messages[j] = newMessage(len, echoPayload, user, r);
                        }
                        for (int j = 0; j < cnt; ++j) {
                            final long start = System.nanoTime();
                            // All messages of a batch are sent before any reply is read, so each
                            // timing covers one pipelined batch. One reply per sent message is
                            // then read and discarded.
                            for (int k = 0; k < batch; ++k) {
                                link.send(messages[k]);
                            }
                            if (flushIt) {
                                link.flush();
                            }
                            for (int k = 0; k < batch; ++k) {
                                link.recv();
                            }
                            final long el = System.nanoTime() - start;
                            // Each row is the iteration index and the elapsed seconds. For
                            // example, 12,345,678 ns on the first iteration prints "  0\t  0.012".
                            System.out.printf("%3d\t%7.3f\n", j, el/1e9);
                        }
                    }
                } finally {
                    // Runs in finally, so the link is closed whether the exchange succeeds or
                    // throws.
                    link.close();
                }
            } catch (Throwable err) {
                System.out.println("=error");
                System.out.println(err.toString());
            }
            System.out.println("=");
        }
    }
    
    /**
     * Sizes the message toward len by counting the payload line, the user line and one more
     * boundary, each with a two-character "\r\n". The rest is split into full 510-character lines,
     * one per 512 bytes, plus one shorter last line. Example: len 1000, payload "ECHO", user "z"
     * gives deltaLen = 1000-6-3-2 = 989, so lines = 1 and lastLineLen = 989%512-2 = 475. With len
     * 0, deltaLen clamps to 0, lastLineLen is -2, and no extra lines are added.
     */
    static Message newMessage(final int len, final String echoPayload, final String user, final Random r) {
        final int minusBoundary = "\r\n".length();
        final int maxlen = 512 - minusBoundary;
        final int deltaLen = len - (echoPayload.length() + minusBoundary) - (user.length() + minusBoundary) - minusBoundary;
        final int deltaLenI = (deltaLen >= 0) ? deltaLen : 0;
        final int lines = deltaLenI/512;
        final int lastLineLen = deltaLenI%512 - minusBoundary;
        final Message mes = new Message(echoPayload, user);
        // Only one random chunk is generated, and that same string is added for every full line.
        final String chunk = newString(r, maxlen);
        for (int i = 0; i < lines; ++i) {
            mes.add(chunk);
        }
        if (lastLineLen > 0) {
            final String line = newString(r, lastLineLen);
            mes.add(line);
        }
        return mes;
    }

    /**
     * Fills maxlen characters, each drawn uniformly from a 64-character alphabet of digits,
     * letters, '+' and '/'. A length of zero gives an empty string, and a negative length throws
     * when the array is created.
     */
    static String newString(final Random r, final int maxlen) {
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+/";
        final char[] chunk = new char[maxlen];
        for (int i = 0; i < maxlen; ++i) {
            chunk[i] = alphabet.charAt(r.nextInt(alphabet.length()));
        }
        return new String(chunk);
    }
}
