/*
 * Connects to each server listed under the broker configuration's Server entries and asks the
 * registrar for the servants that match a pattern. It sends the same command lines to each of
 * those servants and prints every reply line, followed by a blank line. Options are parsed and
 * checked first. On invalid input, the errors and the valid syntax are printed and nothing
 * connects. Each server is handled in its own try block, so a failure prints its exception text
 * and the loop moves on to the next server.
 */
package com.zalrizo.net.broker.cmdline.tools;

import com.zalrizo.net.broker.daemon.DaemonMain;
import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.LoggingCommunicationLink;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.link.ReconnectingCommunicationLinkFactory;
import com.zalrizo.net.broker.link.SocketCommunicationLink;
import com.zalrizo.net.broker.link.TimedReadCommunicationLink;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.warden.scheduler.TimerAsSchedulerFactory;
import com.zalrizo.util.xml.XMLData;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class BloombergTermUICommand {
    
    private static final String USER_OPTION = "me";
    private static final String SERVANT_OPTION = "servant";
    private static final String DEFAULT_SERVANT_PATTERN = Pattern.quote("TERMUI:") + ".*";
    private static final String COMMAND_OPTION = "command";
    private static final String DEFAULT_COMMAND = "<BLP-3><HOME>IBM US<EQUITY>DES<GO>";
    private static final String TIMEOUT_OPTION = "timeout";
    private static final String DEFAULT_TIMEOUT = "2m";
    private static final String REGISTRAR_OPTION = "registrar";
    private static final String DEFAULT_REGISTRAR = "Registry";
    private static final String SERVER_TAG = "Server";

    public static void main(final String[] args) {
        final CmdArgParser parser = new CmdArgParser(args);
        final Map<String, int[]> map = new HashMap<String, int[]>();
        map.put("bootstrapDataFile", new int[] {1, 1});
        map.put(USER_OPTION, new int[] {1, 0});
        map.put(SERVANT_OPTION, new int[] {1, 0});
        map.put(COMMAND_OPTION, new int[] {1, 0});
        map.put(TIMEOUT_OPTION, new int[] {1, 0});
        parser.setValidOptionMetaData(map);
        if (!parser.isValid()) {
            System.out.println(parser.getErrorsString());
            System.out.println(CmdArgParser.generateValidSyntax(map));
            return;
        }
        final String user = parser.getOptionValue(USER_OPTION, System.getProperty("user.name"));
        // Pattern.quote makes the default prefix, colon included, literal, and the trailing ".*"
        // then accepts any rest of the name.
        final Pattern servantP = Pattern.compile(parser.getOptionValue(SERVANT_OPTION, DEFAULT_SERVANT_PATTERN));
        // Every -command value becomes one line of the same message, so several values go out
        // together in one send. Without the option, the single default line is used.
        final String[] commands = parser.getOptionValues(COMMAND_OPTION, new String[] {DEFAULT_COMMAND});
        // The timeout text is converted to milliseconds and passed to the
        // TimedReadCommunicationLink factory for each server's link.
        final long reconnectTimeout = TimeUnitUtil.valueOf(parser.getOptionValue(TIMEOUT_OPTION, DEFAULT_TIMEOUT), TimeUnit.MILLISECONDS);

        final String bootstrapFile = parser.getOptionValue("bootstrapDataFile");
        final XMLData bootstrapData = new XMLData(bootstrapFile);
        DaemonMain.initializeGlobalSystem(bootstrapData);
        final XMLData cbCfgData = ReconnectingCommunicationLinkFactory.findCommunicationBrokerConfig(bootstrapData, true);
        // The registrar name comes from an attribute of the broker configuration, not from the
        // command line, and falls back to "Registry".
        final String registar = cbCfgData.getAttributeStringValue(REGISTRAR_OPTION, DEFAULT_REGISTRAR);
        final TimerAsSchedulerFactory schedulerFactory = new TimerAsSchedulerFactory();
        for (Iterator i = cbCfgData.getDocumentPartsByTagName(SERVER_TAG); i.hasNext();) {
            final XMLData cData = (XMLData)i.next();
            System.out.println(cData);
            try {
                final Socket socket = SocketFactoryManager.createClientSocket(cData);
                // The socket link is wrapped by the timed-read link, and that by the logging link.
                // Try-with-resources closes the outermost link once this server's servants are
                // done, or when an exception is thrown.
                try (ICommunicationLink link = LoggingCommunicationLink.newInstance(cData, TimedReadCommunicationLink.getFactory().newInstance(reconnectTimeout, schedulerFactory, new SocketCommunicationLink(socket, cData, false)))) {
                    final List<ListServants.ServantInfo> servants = ListServants.getAllServants(link, registar, user, servantP, new ArrayList<ListServants.ServantInfo>());
                    for (ListServants.ServantInfo sId : servants) {
                        final String servantName = sId.getServantName();
                        // Entries whose connection name equals the servant name are skipped and
                        // get no command.
                        if (!sId.getConnectionName().equals(servantName)) {
                            ListServants.sendMessage(link, new Message(servantName, user).addAll(commands));
                            // Exactly one reply is read right after each send, so output appears
                            // in servant order.
                            Message reply = ListServants.recvMessage(link, user);
                            for (String line : reply) {
                                System.out.println(line);
                            }
                            System.out.println();
                        }
                    }
                }
            } catch (Throwable err) {
                System.out.println(err.toString());
            }
        }
    }
}
