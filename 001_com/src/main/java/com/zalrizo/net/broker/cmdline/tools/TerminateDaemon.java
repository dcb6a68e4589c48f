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

/**
 * This is a utility for terminating all servants matching a given pattern on the communication brokers listed in the bootstrap data file.
 *
 * <p><strong>Required Option:</strong></p>
 * <ul>
 *     <li>{@code bootstrapDataFile} the file with the bootstrap data
 * </ul>
 * <p>All other options are optional</p>
 * <p><strong>Other Options:</strong></p>
 * <ul>
 *     <li>{@code me} the servant name for this program, defaults to user's name</li>
 *     <li>{@code timeout} the timeout used with the communications.  Defaults to {@link #DEFAULT_TIMEOUT}</li>
 *     <li>{@code servant} the regular expression for the servants to select.  Defaults to {@link #DEFAULT_SERVANT_PATTERN}</li>
 *     <li>{@code passcode} the passcode being used with the terminate command.  Defaults to {@link #DEFAULT_PASSCODE}</li>
 *     <li>{@code reason} the reason being passed with the terminate command.  Defaults to {@link #DEFAULT_REASON}</li>
 *     <li>{@code terminate} whether an actual terminate command should be issued.  Defaults to {@link #FALSE_VALUE} for safety</li>
 * </ul>
 */
public class TerminateDaemon
{
    private static final String ME_OPTION = "me";
    private static final String SERVANT_OPTION = "servant";
    /**
     * Pattern.quote makes the prefix match literally. Only the ".*" after it acts as a regex, so
     * the default selects servant names beginning with that prefix.
     */
    private static final String DEFAULT_SERVANT_PATTERN = Pattern.quote("MORS") + ".*";
    private static final String PASSCODE_OPTION = "passcode";
    private static final String DEFAULT_PASSCODE = "shutdown";
    private static final String REASON_OPTION = "reason";
    private static final String DEFAULT_REASON = "";
    private static final String TIMEOUT_OPTION = "timeout";
    private static final String DEFAULT_TIMEOUT = "2m";
    private static final String TERMINATE_OPTION = "terminate";
    private static final String FALSE_VALUE = "false";


    private static final String REGISTRAR_ATTRIBUTE = "registrar";
    private static final String DEFAULT_REGISTRAR_NAME = "Registry";
    private static final String SERVER_TAG = "Server";


    public static void main(String[] args)
    {
        // parse the command line
        CmdArgParser parser = new CmdArgParser(args);

        // fill in the valid options
        Map<String, int[]> map = new HashMap<>();
        map.put("bootstrapDataFile", new int[]{1, 1});
        map.put(ME_OPTION, new int[]{1, 0});
        map.put(SERVANT_OPTION, new int[]{1, 0});
        map.put(PASSCODE_OPTION, new int[]{1, 0});
        map.put(REASON_OPTION, new int[]{1, 0});
        map.put(TIMEOUT_OPTION, new int[]{1, 0});
        map.put(TERMINATE_OPTION, new int[]{1, 0});

        // quick exit on error
        parser.setValidOptionMetaData(map);
        if (!parser.isValid())
        {
            System.out.println(parser.getErrorsString());
            System.out.println(CmdArgParser.generateValidSyntax(map));
            return;
        }

        // parse the options
        final String meName = parser.getOptionValue(ME_OPTION, System.getProperty("user.name"));
        Pattern servantPattern = Pattern.compile(parser.getOptionValue(SERVANT_OPTION, DEFAULT_SERVANT_PATTERN));
        String passcode = parser.getOptionValue(PASSCODE_OPTION, DEFAULT_PASSCODE);
        String reason = parser.getOptionValue(REASON_OPTION, DEFAULT_REASON);
        long timeout = TimeUnitUtil.valueOf(parser.getOptionValue(TIMEOUT_OPTION, DEFAULT_TIMEOUT), TimeUnit.MILLISECONDS);
        String bootstrapDataFileName = parser.getOptionValue("bootstrapDataFile");
        // Terminate messages are sent only when terminate parses as true. Any other value, or
        // leaving the option out, gives a dry run that lists the matching servants.
        boolean dryRun = !Boolean.parseBoolean(parser.getOptionValue(TERMINATE_OPTION, FALSE_VALUE));

        // initialize the system
        XMLData bootstrapData = new XMLData(bootstrapDataFileName);
        DaemonMain.initializeGlobalSystem(bootstrapData);

        // find the broker definition
        final XMLData xmlBroker = ReconnectingCommunicationLinkFactory.findCommunicationBrokerConfig(bootstrapData, true);
        final String registrarName = xmlBroker.getAttributeStringValue(REGISTRAR_ATTRIBUTE, DEFAULT_REGISTRAR_NAME);

        // create a scheduler
        TimerAsSchedulerFactory timerAsSchedulerFactory = new TimerAsSchedulerFactory();

        // traverse the broker server configuration
        Iterator<XMLData> confIter = xmlBroker.getDocumentPartsByTagName(SERVER_TAG);
        while (confIter.hasNext())
        {
            XMLData config = confIter.next();
            System.out.println(config);
            try
            {
                // The names are collected inside the link block but printed after the link is
                // closed. If an exception is thrown partway, nothing is printed for this server
                // except the exception text.
                List<String> servantNames = new ArrayList<>();
                Socket socket = SocketFactoryManager.createClientSocket(config);

                // create the link for the present broker
                try (ICommunicationLink link = LoggingCommunicationLink.newInstance(config,
                    TimedReadCommunicationLink.getFactory().newInstance(timeout,
                        timerAsSchedulerFactory,
                        new SocketCommunicationLink(socket, config, false))))
                {
                    // Servant selection by pattern happens inside getAllServants. Servants not
                    // matching the pattern never reach this loop.
                    List<ListServants.ServantInfo> allServants = ListServants.getAllServants(link, registrarName, meName, servantPattern, new ArrayList<>());

                    // skip all self links when sending the terminate messages
                    for (ListServants.ServantInfo servantInfo : allServants)
                    {
                        String servantName = servantInfo.getServantName();
                        // ignore self links (where the connection name is the servant)
                        if (!servantInfo.getConnectionName().equals(servantName))
                        {
                            servantNames.add(servantName);

                            // send terminate only when not just listing
                            if (!dryRun)
                            {
                                // The message is addressed to the servant, with the passcode and
                                // reason as its body, in that order. It is sent without waiting
                                // for a reply, and with the default reason the second body element
                                // is empty.
                                ListServants.sendMessage(link, new Message(servantName, meName).add(passcode).add(reason));
                            }
                        }
                    }
                }

                for (String servantName : servantNames)
                {
                    System.out.println(servantName);
                }
            }
            catch (Throwable t)
            {
                // A failure on one server is printed, and the loop goes on to the next Server
                // entry.
                System.out.println(t.toString());
            }
        }
    }
}
