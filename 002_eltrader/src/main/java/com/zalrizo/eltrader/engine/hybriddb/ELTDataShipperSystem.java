/*
 * Builds and starts the data shipper components described in the bootstrap config's
 * "DataShipperSystem" section, one entry per "DataShipper" child. Depending on the proxy
 * attribute, an entry gets a reader with a local writer, a reader with a replica writer when
 * replication is set, or, for sockets, a listening writer and/or a reader aimed at remote hosts.
 * Entries with missing or bad settings are logged and skipped without stopping the rest. Readers
 * and socket writers are kept in two static maps keyed by connection name and share one listener
 * that ends the process when none of them is active. After all entries are parsed, writers start
 * listening, then readers start, then the optional logs enricher is scheduled.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;
import com.zalrizo.util.xml.XMLNoSuchAttributeException;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;

public class ELTDataShipperSystem {

    /**
     * Proxy types are matched with equals, so the comparison is case-sensitive.
     */
    public static final String PROXY_TYPE_LOCAL = "local";
    public static final String PROXY_TYPE_SOCKET = "socket";

    /**
     * Stays null until initialize runs; getLogFacility falls back to the global facility
     * meanwhile.
     */
    private static ILogFacility logFacility;
    /**
     * Keyed by connection name; a replication reader is stored under the name with "#replication"
     * appended.
     */
    private static HashMap<String, ELTDataShipperReader> readers;
    /**
     * Holds only socket writers; local and replica writers are reachable only through their
     * reader's connector and are not watched by the shutdown listener.
     */
    private static HashMap<String, IELTDataShipperWriterConnector> writerConnectors;

    private static final String SHIPPER_TAG = "DataShipper";

    private static ELTCmdGroupHandler cmdGroupHandler;


    private ELTDataShipperSystem() {
    }

    public static final void initialize() {
        XMLData shipperSystemConfig = GlobalSystem.
                getBootstrapConfigData().
                getDocumentPart(new XMLDataPathElement("DataShipperSystem"));

        logFacility = LogFacilityManager.getLogFacility(
                shipperSystemConfig.getAttributeStringValue(
                        "logFacilityName", null));

        // Publishers are initialized only when a topic connection exists.
        if (null != GlobalSystem.getTopicConnection())
            logFacility.initializePublishers();

        readers = new HashMap<String, ELTDataShipperReader>();
        writerConnectors = new HashMap<String, IELTDataShipperWriterConnector>();

        // Shuts the process down once no writer and no reader is active any more
        IELTDataShipperComponentListener listener =
                new IELTDataShipperComponentListener() {

                    @Override
                    public void onStateChanged(boolean active, boolean isReader) {
                        boolean shutdown = true;

                        for (IELTDataShipperWriterConnector connector : writerConnectors.values()) {
                            if (connector.getWriter().isActive()) {
                                shutdown = false;
                                break;
                            }
                        }

                        if (shutdown) {
                            for (ELTDataShipperReader reader : readers.values()) {
                                if (reader.isActive()) {
                                    shutdown = false;
                                    break;
                                }
                            }
                        }

                        if (shutdown) {
                            GlobalSystem.uninitialize();
                            System.exit(0);
                        }
                    }
                };


        //Initialize MessageLogsEnricher
        XMLData logsEnricherConfig = shipperSystemConfig.getDocumentPart("MessageLogsEnricher", false);
        IELTMessageLogsEnricher logsEnricher = null;

        // Without a "MessageLogsEnricher" section, connection properties pass through unchanged
        // and nothing is scheduled at the end.
        if (logsEnricherConfig != null)
            logsEnricher = (IELTMessageLogsEnricher) UtilityFunctions.instantiateObject(logsEnricherConfig);


        for (ISizedIterator shipperConfigs =
                shipperSystemConfig.
                        getDocumentPartsByTagName(SHIPPER_TAG);
        shipperConfigs.hasNext();) {
            // Both stay null unless a branch below creates them; the registration step after the
            // try acts only on whichever is set.
            ELTDataShipperReader reader = null;
            IELTDataShipperWriterConnector writerConnector = null;

            XMLData shipperConfig = (XMLData) shipperConfigs.next();

            String connName;

            try {
                // A missing attribute may also surface as XMLNoSuchAttributeException, which the
                // catch below turns into a skipped entry.
                connName =
                        shipperConfig.getAttributeStringValue("connectionName");

                if (connName == null) {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "FIX connection name is not specified for the data shipper");
                    continue;
                }

                String proxyType = shipperConfig.getAttributeStringValue("proxy");

                if (proxyType == null) {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "Proxy is not specified for the data shipper. Connection: " +
                            connName);
                    continue;
                }

                XMLData readerConfig =
                        shipperConfig.getDocumentPart("Reader");
                XMLData writerConfig =
                        shipperConfig.getDocumentPart("Writer");

                // The local proxy needs neither section because it builds both sides from the
                // connection config; any other proxy type needs at least one.
                if (readerConfig == null &&
                        writerConfig == null &&
                        !proxyType.equals(PROXY_TYPE_LOCAL)) {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "Neither reader nor writer config specified. Connection: " +
                            connName);
                    continue;
                }

                ELTConnectionName connectionName =
                        new ELTConnectionName(connName);

                XMLData connProps =
                        ELTSystem.
                                getEngineManager().
                                getConnectionProperties(GlobalSystem.getUserTicket(), connectionName);

                if (connProps == null) {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "Could not obtain configuration for FIX connection: " + connName);
                    continue;
                }

                // The enricher may replace connProps, so the log facility section is taken from
                // its result.
                if (logsEnricher != null)
                    connProps = logsEnricher.addConnection(connProps);

                XMLData logFacilityConfig =
                        connProps.getDocumentPart("MessageLogFacility");

                if (logFacilityConfig == null) {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "Could not obtain messag log facility config for FIX connection: "
                                    +
                                    connName);
                    continue;
                }

                // Tags the log facility config with the connection name before it is handed to the
                // components.
                logFacilityConfig.setAttributeValue("Connection", connName);

                IELTConnectionConfig connectionConfig =
                        ELTEngineUtil.getConnectionConfig(connectionName);

                // Read for every entry but consulted only together with the local proxy type.
                boolean replication =
                        shipperConfig.getAttributeBooleanValue("replication", false);

                if (proxyType.equals(PROXY_TYPE_LOCAL) && replication){
                    XMLData mirrorConfig =  shipperConfig.getDocumentPart("Mirror", false);
                    
                    // Unlike most skipped entries, this case is logged at error level.
                    if (mirrorConfig == null) {
                        getLogFacility().error().write(
                                SHIPPER_TAG, 0,
                                "Mirror is not specified for proxyType=\"" + proxyType +
                                "\", connection: " + connName  +
                                ", replication: " + "true" );
                        continue;
                    }

                     // The reader gets the replication flag, while the replica writer gets the
                     // mirror config it needs for its table roots.
                     reader =
                        new ELTDataShipperReader(
                                connectionConfig, logFacilityConfig, replication);
                                                
                    ELTDataShipperReplicaWriter replicaWriter =
                            new ELTDataShipperReplicaWriter(
                                    connectionConfig, logFacilityConfig, mirrorConfig);

                    ELTDataShipperLocalReplicaConnector localReplicaConnector =
                            new ELTDataShipperLocalReplicaConnector();

                    localReplicaConnector.setWriter(replicaWriter);

                    reader.setConnector(localReplicaConnector);

                    getLogFacility().info().write(
                            SHIPPER_TAG, 0,
                            "Reader and Writer are created for connection: " +
                            connName +
                            ", proxyType: " + proxyType +
                            ", replication: " + "true");
                    // A distinct key keeps a replication reader apart from a plain local reader of
                    // the same connection: "X" is stored as "X#replication".
                    connName = connName + "#replication";
                }
                else if (proxyType.equals(PROXY_TYPE_LOCAL)) {
                    reader =
                            new ELTDataShipperReader(
                                    connectionConfig, logFacilityConfig);
                    ELTDataShipperWriter writer =
                            new ELTDataShipperWriter(
                                    connectionConfig, logFacilityConfig);
                    ELTDataShipperLocalConnector localConnector =
                            new ELTDataShipperLocalConnector();

                    localConnector.setWriter(writer);
                    reader.setConnector(localConnector);

                    getLogFacility().info().write(
                            SHIPPER_TAG, 0,
                            "Reader and Writer are created for connection: " +
                            connName +
                            ", proxyType: " + proxyType);
                } else if (proxyType.equals(PROXY_TYPE_SOCKET)) {
                    // The writer section is optional; a missing host or port falls back to null or
                    // 0. An unknown host skips the whole entry, so a reader section in the same
                    // entry is never built.
                    if (writerConfig != null) {
                        String localHost =
                                writerConfig.getAttributeStringValue("host", null);
                        int port =
                                writerConfig.getAttributeIntValue("port", 0);

                        try {
                            writerConnector =
                                    new ELTDataShipperWriterSocketConnector(localHost, port);
                            writerConnector.setWriter(
                                    new ELTDataShipperWriter(
                                            connectionConfig, logFacilityConfig));
                        } catch (UnknownHostException e) {
                            getLogFacility().warning().write(
                                    SHIPPER_TAG, 0,
                                    "Unknown host: " + localHost);
                            continue;
                        }

                        getLogFacility().info().write(
                                SHIPPER_TAG, 0,
                                "Writer is created for connection: " +
                                connName +
                                ", proxyType: " + proxyType +
                                ", localHost: " + localHost +
                                ", port: " + port);
                    }

                    if (readerConfig != null) {
                        // Each "Connector" child supplies one host and port pair, filled into the
                        // arrays in iteration order.
                        ISizedIterator remoteHosts = readerConfig.getDocumentPartsByTagName("Connector");

                        int remoteHostCount = remoteHosts.size();

                        // A reader section without any Connector child skips the entry, so a
                        // writer connector built above for it is not registered either.
                        if (remoteHostCount > 0) {
                            String[] hosts = new String[remoteHostCount];
                            int[] ports = new int[remoteHostCount];

                            int i = 0;
                            while (remoteHosts.hasNext()) {
                                XMLData hostConfig = (XMLData) remoteHosts.next();
                                hosts[i] = hostConfig.getAttributeStringValue("host", null);
                                ports[i] = hostConfig.getAttributeIntValue("port", 0);
                                ++i;
                            }

                            ELTDataShipperReaderSocketConnector readerSocketConnector =
                                    new ELTDataShipperReaderSocketConnector(hosts, ports);

                            reader =
                                    new ELTDataShipperReader(
                                            connectionConfig, logFacilityConfig);
                            reader.setConnector(readerSocketConnector);

                            getLogFacility().info().write(
                                    SHIPPER_TAG, 0,
                                    "Reader is created for connection: " +
                                    connName +
                                    ", proxyType: " + proxyType +
                                    ", hosts: " + Arrays.toString(hosts) +
                                    ", ports: " + Arrays.toString(ports));
                        } else {
                            getLogFacility().error().write(
                                    SHIPPER_TAG, 0,
                                    "Connector is not specified for proxyType=\"" +
                                    proxyType +
                                    "\", connection: " + connName);
                            continue;
                        }
                    }
                } else {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "Unsupported proxy type: " + proxyType);
                    continue;
                }
            } catch (XMLBadDataException e) {
                getLogFacility().warning().write(
                        SHIPPER_TAG + ": Bad shipper configuration: " + shipperConfig,
                        0,
                        e);
                continue;
            } catch (XMLNoSuchAttributeException e) {
                getLogFacility().warning().write(
                        SHIPPER_TAG + ": Bad shipper configuration: " + shipperConfig,
                        0,
                        e);
                continue;
            }

            // The first reader registered under a name wins. The continue on a duplicate also
            // skips registering this entry's writer connector.
            if (reader != null) {
                if (readers.containsKey(connName)) {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "Data shipper reader already exists for the connection. Connection: " +
                            connName);
                    continue;
                }

                readers.put(connName, reader);
                reader.addListener(listener);
            }

            if (writerConnector != null) {
                if (writerConnectors.containsKey(connName)) {
                    getLogFacility().warning().write(
                            SHIPPER_TAG, 0,
                            "Data shipper writer already exists for the connection. Connection: " +
                            connName);
                    continue;
                }

                writerConnectors.put(connName, writerConnector);
                writerConnector.getWriter().addListener(listener);
            }
        }

        // All writer connectors start listening before any reader is started.
        for (IELTDataShipperWriterConnector writerConnector : writerConnectors.values())
            writerConnector.startListening();

        for (ELTDataShipperReader reader : readers.values())
            reader.start();

        if (logsEnricher != null)
            logsEnricher.schedule();
    }

    /**
     * Created lazily: the first call registers the "dataShipper" command group with the alias
     * "ds", and later calls return the same handler.
     */
    public static ELTCmdGroupHandler getCmdGroupHandler() {
        if (cmdGroupHandler == null) {
            cmdGroupHandler = new ELTCmdGroupHandler();

            GlobalSystem.getCmdInterpreter().registerCmdHandler(
                    "dataShipper", cmdGroupHandler,
                    "Data shipper system command group",
                    new String[]{"ds"});
        }

        return cmdGroupHandler;
    }

    public static final ILogFacility getLogFacility() {
        // Falls back to the global log facility until initialize has set one.
        return logFacility != null ? logFacility : GlobalSystem.getLogFacility();
    }
}
