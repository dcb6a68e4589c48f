package com.zalrizo.net.broker.cmdline.tools;

import com.zalrizo.net.broker.Registrar;
import com.zalrizo.net.broker.daemon.DaemonMain;
import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.ICommunicationOutput;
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

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * This is a utility for listing all servants on the communication brokers listed in the bootstrap data file.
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
 *     <li>{@code servant} the regular expression for the servants to select.  Defaults to {@link #DEFAULT_SERVANT_PATTERN}, which matches all servants</li>
 *     <li>{@code showEmptyConnections} whether connections which have no matching servants should be printed.  Defaults to {@link #TRUE_VALUE}</li>
 * </ul>
 */
public class ListServants
{
    private static final String ME_OPTION = "me";
    private static final String TIMEOUT_OPTION = "timeout";
    private static final String DEFAULT_TIMEOUT = "2m";
    private static final String SERVANT_OPTION = "servant";
    private static final String DEFAULT_SERVANT_PATTERN = ".*";
    private static final String SHOW_EMPTY_CONNECTIONS_OPTION = "showEmptyConnections";
    private static final String TRUE_VALUE = "true";

    private static final String REGISTRAR_ATTRIBUTE = "registrar";
    private static final String DEFAULT_REGISTRAR_NAME = "Registry";
    private static final String SERVER_TAG = "Server";


    public static void main(String[] args)
    {
        // parse the command line
        CmdArgParser parser = new CmdArgParser(args);

        // fill in the valid options
        Map<String, int[]> map = new HashMap<>();
        // The meaning of the two-element arrays belongs to CmdArgParser. Only bootstrapDataFile
        // uses {1, 1}, and it is the one option documented as required.
        map.put("bootstrapDataFile", new int[]{1, 1});
        map.put(TIMEOUT_OPTION, new int[]{1, 0});
        map.put(ME_OPTION, new int[]{1, 0});
        map.put(SERVANT_OPTION, new int[]{1, 0});
        map.put(SHOW_EMPTY_CONNECTIONS_OPTION, new int[]{1, 0});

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
        // TimeUnitUtil converts the text to milliseconds, so the default of two minutes becomes
        // 120000. That value is the read timeout given to TimedReadCommunicationLink for every
        // broker.
        long timeout = TimeUnitUtil.valueOf(parser.getOptionValue(TIMEOUT_OPTION, DEFAULT_TIMEOUT), TimeUnit.MILLISECONDS);
        Pattern servantPattern = Pattern.compile(parser.getOptionValue(SERVANT_OPTION, DEFAULT_SERVANT_PATTERN));
        boolean showEmptyConnections  = Boolean.parseBoolean(parser.getOptionValue(SHOW_EMPTY_CONNECTIONS_OPTION, TRUE_VALUE));
        String bootstrapDataFileName = parser.getOptionValue("bootstrapDataFile");

        // initialize the system
        XMLData bootstrapData = new XMLData(bootstrapDataFileName);
        // The global system is initialized before the broker config is looked up or any socket is
        // created.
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
                Socket socket = SocketFactoryManager.createClientSocket(config);

                List<ConnectionInfo> whoAmIConnections;
                List<ServantInfo> allServants;
                List<ConnectionInfo> allConnections;

                // create the link for the present broker
                try (ICommunicationLink link = LoggingCommunicationLink.newInstance(config,
                    TimedReadCommunicationLink.getFactory().newInstance(timeout,
                        timerAsSchedulerFactory,
                        new SocketCommunicationLink(socket, config, false))))
                {
                    // these connections include this program.
                    whoAmIConnections = getWhoAmIConnections(link, registrarName, meName, new ArrayList<>());
                    allServants = getAllServants(link, registrarName, meName, servantPattern, new ArrayList<>());
                    allConnections = getAllConnections(link, registrarName, meName, new ArrayList<>());
                }

                // now find all connections of interest
                // these are all the connections, except that connection on which this program registered.
                Set<String> selfConnectionNames = new HashSet<>();
                for (ConnectionInfo info : whoAmIConnections)
                {
                    selfConnectionNames.add(info.getConnectionName());
                }

                // The TreeMap prints connections in name order, and the TreeSet in
                // ExtendedConnectionInfo sorts servant names and removes duplicates.
                Map<String, ExtendedConnectionInfo> connectionsOfInterest = new TreeMap<>();
                for (ConnectionInfo info : allConnections)
                {
                    String connectionName = info.getConnectionName();
                    // Connections on which this program itself is registered come from the whoami
                    // reply. Leaving them out keeps the tool's own connection out of the listing.
                    if (!selfConnectionNames.contains(connectionName))
                    {
                        // found a connection of interest
                        connectionsOfInterest.put(connectionName, new ExtendedConnectionInfo(info));
                    }
                }

                // now find the servants on these connections of interest
                for (ServantInfo servantInfo : allServants)
                {
                    String connectionName = servantInfo.getConnectionName();

                    // ignore connections belonging to this program, as well as self links (where the connection name is the servant)
                    if (!selfConnectionNames.contains(servantInfo.getConnectionName()) && !servantInfo.getConnectionName().equals(servantInfo.getServantName()))
                    {
                        ExtendedConnectionInfo extendedConnectionInfo = connectionsOfInterest.get(connectionName);

                        // The servant list can name a connection that list-connections did not
                        // return. Such a connection is added here with empty extra info so that
                        // its servants are still printed.
                        if (extendedConnectionInfo == null)
                        {
                            extendedConnectionInfo = new ExtendedConnectionInfo(connectionName, new ArrayList<>(0));
                            connectionsOfInterest.put(connectionName, extendedConnectionInfo);
                        }

                        // add the servant to the connection it belongs to
                        String servantName = servantInfo.getServantName();
                        extendedConnectionInfo.getServantNames().add(servantName);
                    }
                }

                // now print out the connections of interest and their respective servants
                for (ExtendedConnectionInfo extendedConnectionInfo : connectionsOfInterest.values())
                {
                    // With showEmptyConnections set to false, connections left with no servant
                    // matching the pattern are not printed.
                    if (showEmptyConnections || !extendedConnectionInfo.getServantNames().isEmpty())
                    {
                        // print out this connection and any extra info
                        System.out.println(extendedConnectionInfo.getConnectionName() + "\t" + Registrar.SplitUnite_.unite(extendedConnectionInfo.getExtraInfo()));

                        // print out the servant names
                        for (String servantName : extendedConnectionInfo.getServantNames())
                        {
                            System.out.println("\t" + servantName);
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                System.out.println(t.toString());
            }
        }
    }

    public static class ServantInfo
    {
        final String servantName_;
        final String connectionName_;

        public ServantInfo(String servantName, String connectionName)
        {
            servantName_ = servantName;
            connectionName_ = connectionName;
        }

        public String getServantName()
        {
            return servantName_;
        }

        public String getConnectionName()
        {
            return connectionName_;
        }
    }

    public static class ConnectionInfo
    {
        final String connectionName_;
        final List<String> extraInfo_;

        public ConnectionInfo(String connectionName, List<String> extraInfo)
        {
            connectionName_ = connectionName;
            extraInfo_ = extraInfo;
        }

        public String getConnectionName()
        {
            return connectionName_;
        }

        public List<String> getExtraInfo()
        {
            return extraInfo_;
        }
    }

    public static class ExtendedConnectionInfo extends ConnectionInfo
    {
        /**
         * Servant names are kept sorted and free of duplicates. The returned set is the live set,
         * and callers add to it directly.
         */
        final Set<String> servantNames_ = new TreeSet<>();

        public ExtendedConnectionInfo(ConnectionInfo info)
        {
            this(info.getConnectionName(), info.getExtraInfo());
        }

        public ExtendedConnectionInfo(String connectionName, List<String> extraInfo)
        {
            super(connectionName, extraInfo);
        }

        public Set<String> getServantNames()
        {
            return servantNames_;
        }

    }

    // create a system agnostic way to send a message
    static void sendMessage(ICommunicationOutput link, Message msg) throws IOException
    {
        link.send(msg);
    }

    // a simple method for receiving a message for a particular destination
    static Message recvMessage(ICommunicationLink link, String dst) throws IOException
    {
        // This loop skips every message whose target is not dst. Replies meant for other names are
        // dropped, and with no matching reply the loop ends only when recv throws, for example on
        // the timed read.
        Message msg = null;
        do
        {
            msg = link.recv();
        }
        while (!msg.target().equals(dst));
        return msg;
    }


    /**
     * Get all of the servants registered with the servant name matching the specified pattern
     *
     * @param link the communication link
     * @param registrarName the registrar name
     * @param myName for responses
     * @param servantPattern the servant name pattern for selecting servants
     * @param buffer a collection to place the results in
     * @return buffer
     * @throws IOException if anything bad happens on the communication link
     */
    public static <C extends Collection<ServantInfo>> C getAllServants(ICommunicationLink link, String registrarName, String myName, Pattern servantPattern, C buffer) throws IOException
    {
        // now get all of the registered servants
        Message listMsg = new Message(registrarName, myName).add("list");
        sendMessage(link, listMsg);
        Message recap = recvMessage(link, myName);
        List<String> recapList = recap.body();
        // A reply from a sender other than the registrar, or without a leading "recap", ends the
        // whole call with a RuntimeException. That exception is caught per server in main, so the
        // remaining servers are still queried.
        if (recap.origin().equals(registrarName) && !recapList.isEmpty() && recapList.get(0).equals("recap"))
        {
            // The loop starts at index 2 because index 0 holds the "recap" keyword checked above.
            // Index 1 is not read as a servant entry.
            for (int idx = 2, endIdx = recapList.size(); idx < endIdx; ++idx)
            {
                List<String> sublist = Registrar.SplitUnite_.split(recapList.get(idx));
                // Entries that split into fewer than two fields carry no connection name and are
                // skipped without error. Any fields after the second are ignored.
                if (sublist.size() >= 2)
                {
                    String servantName = sublist.get(0);
                    String sorc = sublist.get(1);

                    if (servantPattern.matcher(servantName).matches()) {
                        buffer.add(new ServantInfo(servantName, sorc));
                    }
                }
            }
        }
        else
        {
            throw new RuntimeException("unexpected message\n" + recap);
        }
        return buffer;
    }


    /**
     * Get the connected connections for the particular command passed in.  The values returned
     * are the names of the registered connections and any extra information for that connection.
     *
     * @param link the communication link
     * @param registrarName the registrar servant name
     * @param myName the servant name for this program's link
     * @param command the command, which is expected to return a list of connection names
     * @param buffer the collection
     * @return buffer the collection supplied
     * @throws IOException if anything bad happens on the communication link
     */
    public static <C extends Collection<ConnectionInfo>> C getConnections(ICommunicationLink link, String registrarName, String myName, String command, C buffer) throws IOException
    {
        // send the command to the registrar
        Message listMsg = new Message(registrarName, myName).add(command);
        sendMessage(link, listMsg);
        Message recap = recvMessage(link, myName);
        List<String> recapList = recap.body();
        // Unlike getAllServants, a reply from another origin here is not an error. The call then
        // returns the buffer unchanged, which in main leaves no self connections or no connections
        // for that server.
        if (recap.origin().equals(registrarName))
        {
            // Every body element is a connection entry, starting from index 0, because this reply
            // has no leading keyword.
            for (int idx = 0, endIdx = recapList.size(); idx < endIdx; ++idx)
            {
                List<String> sublist = Registrar.SplitUnite_.split(recapList.get(idx));
                if (!sublist.isEmpty())
                {
                    // The first field becomes the connection name and the rest stays as extra
                    // info. This relies on split returning a modifiable list, since remove would
                    // fail on an unmodifiable one.
                    String name = sublist.remove(0);
                    ConnectionInfo connInfo = new ConnectionInfo(name, sublist);
                    buffer.add(connInfo);
                }
            }
        }
        return buffer;
    }


    /**
     * Get all of the registered connections for the registrar
     *
     * @param link the communication link
     * @param registrarName the registrar servant name
     * @param myName the servant name for this program's link
     * @param buffer a collection to place the results in
     * @return buffer
     * @throws IOException if anything bad happens on the communication link
     */
    public static <C extends Collection<ConnectionInfo>> C getAllConnections(ICommunicationLink link, String registrarName, String myName, C buffer) throws IOException
    {
        return getConnections(link, registrarName, myName, "list-connections", buffer);
    }


    /**
     * Get the connections which the specified servant is connected on
     *
     * @param link the communication link
     * @param registrarName the registrar servant name
     * @param myName the servant name for this program's link
     * @param buffer a collection to place the results in
     * @return buffer
     * @throws IOException if anything bad happens on the communication link
     */
    public static <C extends Collection<ConnectionInfo>> C getWhoAmIConnections(ICommunicationLink link, String registrarName, String myName, C buffer) throws IOException
    {
        return getConnections(link, registrarName, myName, "whoami", buffer);
    }
}
