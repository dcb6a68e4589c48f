/*
 * Runs a hidden console command that times message-log database calls for a local connection that
 * is not connected. It first validates the arguments and the connection, then reserves the
 * connection in the shared runningConnections set so that two runs on the same connection cannot
 * overlap. With -write, it registers a loopback copy of the connection under a fixed benchmark
 * name and writes N copies of one message through a log facility, timing the loop. It then times
 * the retrieval calls, deletes the test rows and unregisters the copy. Without -write, it only
 * times the retrieval calls on the connection's own facility.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConfigManager;
import com.zalrizo.eltrader.engine.ELTConnectionMode;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTDispatcher;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.IELTEngineManager;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.engine.hybriddb.ELTHybridMessageLogFacility;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ELTCmdBenchmarkDB extends ELTCmdSelfRegistrar
    implements IHiddenCmdHandler
{
    private final static String commandName = "benchmarkDB";
    private final static int constantOne = 1;
    private final static String writeOption = "write";
    private final static String messageOption = "message";
    private final static String fileUriPrefix = "file:";

    /**
     * Option metadata handed unchanged to CmdArgParser; both options carry the same {1, 0} pair,
     * and any option not listed here makes the parser report the arguments as invalid.
     */
    private static final Map<String, int[]> validOptions =
            new HashMap<String, int[]>()
            {
                private static final long serialVersionUID = 1L;

                {
                    put(writeOption, new int[]{constantOne, 0});
                    put(messageOption, new int[]{constantOne, 0});
                }
            };

    private final static String usage =
            "Usage: " + commandName + 
                " <connectionName> [-" + writeOption + 
                " <numberOfWrites> [-" + messageOption + 
                    " <" + fileUriPrefix + "path_to_file_with_FIX_message> | <FIX_message_string>]]";
    
    private final static String descriptionText =
            "Tests DB speed.\n" + usage;

    /**
     * Name under which the loopback copy of the benchmarked connection is registered for the
     * duration of a write test; it is removed again in the inner finally block.
     */
    private static final ELTConnectionName
            benchmarkConnectionName = 
                new ELTConnectionName("DB_BENCHMARK");

    /**
     * Table prefixes are applied only when message-log tables may not be shared, so benchmark rows
     * go to their own tables rather than the real connection's.
     */
    private static final String
            incomingTablePrefix = "dbBenchmarki_";
    
    private static final String
            outgoingTablePrefix = "dbBenchmarko_";
    
    private static final String
            pendingTablePrefix = "dbBenchmarkp_";
    
    private static final String emptyString = "";

    private static final UserTicket
            systemTicket = UserTicket.getSystemTicket();

    /**
     * Looked up lazily on the first write test and kept for later runs; used only in the printed
     * report.
     */
    private static String messageIdFieldName;
    
    /**
     * Connections with a benchmark in progress; every read and update happens while synchronized
     * on this set.
     */
    private static Set<ELTConnectionName> runningConnections =
            new HashSet<ELTConnectionName>(constantOne);

    @Override
    public String getCommand()
    {
        return commandName;
    }

    @Override
    public String getDescription()
    {
        return descriptionText;
    }

    @Override
    public int commandEntered(
            Writer writer, 
            String commandText, 
            String[] args)
    {
        // The connection name is mandatory; every failure path returns 1 and success returns 0.
        if (args.length < constantOne) {
            UtilityFunctions.writeln(writer, usage);
            return constantOne;
        }
        // Only the arguments after the connection name go to the option parser, e.g. {"C1",
        // "-write", "500"} becomes {"-write", "500"}.
        String[] optionArgs = new String[args.length - constantOne];
        System.arraycopy(args, constantOne, optionArgs, 0, optionArgs.length);

        CmdArgParser parser = new CmdArgParser(optionArgs);
        parser.setValidOptionMetaData(validOptions);
        
        if (!parser.isValid()) {
            UtilityFunctions.writeln(writer, parser.getErrorsString());
            UtilityFunctions.writeln(writer, usage);
            return constantOne;
        }

        boolean bConnectionRegistered = false;
        ELTConnectionName connectionName = new ELTConnectionName(args[0]);

        // Any exception from here on, including a non-numeric -write value, is logged and turns
        // into a return of 1, while the finally block still releases the reservation.
        try {
            // only local connections (type 0) can be benchmarked
            if (ELTEngineUtil.getConnectionType(connectionName) != 0)
            {
                UtilityFunctions.writeln(writer,
                                         "Connection should be local.");
                return constantOne;
            }
            ELTEngineProxy engineProxy = ELTEngineProxy.getInstance();
            // Benchmarking is refused on a live connection, so the test writes cannot mix with
            // real traffic.
            if (engineProxy.isConnected(systemTicket, connectionName)) {
                UtilityFunctions.writeln(writer,
                    "'" + commandName +
                    "' command cannot be used on live connection.");
                return constantOne;
            }
            IELTMessageLogFacility facility;
            ELTDispatcher dispatcher = 
                (ELTDispatcher) engineProxy.getDispatcher(connectionName);
            facility = dispatcher.getMessageLogFacility();
            if (facility == null) {
                UtilityFunctions.writeln(writer,
                        "Connection " + connectionName +
                        " doesn't have message log facility.");
                return constantOne;
            }
            
            // The check and the add share one lock, so two concurrent commands cannot both pass
            // the check for the same connection.
            synchronized (runningConnections) {
                if (runningConnections.contains(connectionName)) {
                    UtilityFunctions.writeln(writer,
                            "Previous '" + commandName + " " + connectionName +
                            "' has not finished yet");
                    return constantOne;
                }
                runningConnections.add(connectionName);
                // Set only after this call has added the entry, so the outer finally never removes
                // an entry owned by another run that is still going.
                bConnectionRegistered = true;
            }
            
            String outputTag = connectionName.getName() + " - ";
            
            UtilityFunctions.writeln(writer, outputTag + 
                    "message log facitlity class: " + facility.getClass().getName());
            
            if (parser.isOptionSet(writeOption))
            {
                long numberOfWrites = 
                    Long.parseLong(parser.getOptionValue(writeOption));
                // Field 16580 is the one stamped with a fresh id on every write below; its name is
                // resolved once so the report can label it.
                if (messageIdFieldName == null) {
                    messageIdFieldName =
                            ELTSystem.protocol().getFieldsMetaData().getFieldName(
                                16580);
                }
                String messageStr;
                if (parser.isOptionSet(messageOption)) {
                    messageStr = parser.getOptionValue(messageOption);
                    // A "file:" value names a file whose first line holds the message, e.g.
                    // "file:/tmp/m.txt" is read from "/tmp/m.txt"; any other value is the message
                    // text itself.
                    if (messageStr.startsWith(fileUriPrefix)) {
                        String filePath = messageStr.substring(
                                fileUriPrefix.length(), messageStr.length());
                        BufferedReader reader = 
                            new BufferedReader(new FileReader(filePath));
    
                        messageStr = reader.readLine();
                    }
                }
                else {
                    // Without -message, the message is parsed from an empty string.
                    messageStr = emptyString;
                }
                // Two fields are overwritten on the parsed message, and the text is then rebuilt
                // from it, so the printed and written text carries these values.
                final ELTMessage message = ELTMessage.valueOf(messageStr);
                message.setFieldValue(16576, 
                                      benchmarkConnectionName.getName());
                message.setFieldValue(34, 0);
                
                messageStr = message.stringValue();
                
                UtilityFunctions.writeln(
                        writer,
                        outputTag +
                        "DB benchmark test will be performed with message:\n" +
                        messageStr);

                int uniformUniqueMessageId = 0;
                final IELTEngineManager engineManager = 
                    ELTEngineProxy.getInstance().getEngineManager();
                
                // Stays null until one of the branches below picks a facility; the cleanup in the
                // finally block works on whatever facility was chosen.
                IELTMessageLogFacility blFacility = null;
                try {
                    // The properties are cloned and renamed, so the real connection's
                    // configuration is not changed by the benchmark.
                    XMLData connectionData = 
                        prepareBenchmarkConnectionData(
                            engineManager.getConnectionProperties(
                                UserTicket.getSystemTicket(), connectionName));
                    // When tables may not be shared, a separate facility is built from the cloned
                    // settings with the benchmark prefixes; otherwise the connection's own
                    // facility is used directly.
                    if (!ELTConfigManager.ALLOW_MESSAGE_LOG_TABLES_SHARING) {
                        XMLData logFacilityTag = 
                            connectionData.getDocumentPart(
                                "MessageLogFacility");
                        logFacilityTag.setAttributeValue(
                            "incomingTableNamePrefix",
                            incomingTablePrefix);
                        logFacilityTag.setAttributeValue(
                            "outgoingTableNamePrefix",
                            outgoingTablePrefix);
                        logFacilityTag.setAttributeValue(
                            "pendingTableNamePrefix",
                            pendingTablePrefix);
                        blFacility = 
                                ELTLogFacilityUtil.createLogFacility(
                                    logFacilityTag);
                    }
                    else {
                        blFacility = facility;
                    }
                    // Registering the copy lets getConnectionConfig and the facility calls below
                    // resolve the benchmark name.
                    engineManager.addConnectionName(
                            UserTicket.getSystemTicket(),
                            benchmarkConnectionName,
                            connectionData);
                    
                    // The real connection's sequence numbers are saved here and restored after the
                    // write loop.
                    int[] seqNumbers = engineProxy.getSeqNum(systemTicket,
                                                connectionName);
                    
                    int lastMsgId = Integer.MIN_VALUE;
                    final boolean bIsSending = false;
                    long newTime;
                    long lastMessageIdTime;
                    // Only the getLastMessageId lookup falls inside this timed span; its duration
                    // is printed with the id it returned.
                    final long millis = System.currentTimeMillis();
                    lastMessageIdTime = millis;
                    final IELTConnectionConfig connectionConfig = 
                        ELTEngineUtil.getConnectionConfig(
                                benchmarkConnectionName);
                    lastMsgId =
                        blFacility.getLastMessageId(
                            benchmarkConnectionName,
                            ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID);
                    newTime = System.currentTimeMillis();
                    lastMessageIdTime = newTime - lastMessageIdTime;
                    UtilityFunctions.writeln(writer,
                        outputTag + "last used " + messageIdFieldName +
                        ": " + lastMsgId +
                        ", it has taken " + 
                        lastMessageIdTime + " ms to obtain it.");
                    // Uniform ids continue from the last stored value, so the first write gets
                    // last + 1.
                    uniformUniqueMessageId = 
                        blFacility.getLastConnectionUniformMessageId(
                                benchmarkConnectionName);
                    // test for writing
                    UtilityFunctions.writeln(writer,
                            outputTag + "testing...");
                    long startTime, endTime;
                    // The text is turned into bytes once, outside the loop, so the timed loop
                    // measures only the calls to writeMessage.
                    final byte[] messageStrBytes =
                        ELTAsciiUtilityFunctions.asciiStringToBytes(messageStr);
                    startTime = System.currentTimeMillis();
                    for (long index = 0; index < numberOfWrites; index++)
                    {
                        // Pre-increment gives consecutive ids starting one above the last stored
                        // id, e.g. last 41 gives 42, 43, and so on.
                        final int messageId = ++lastMsgId;
                        message.setFieldValue(
                            16580, messageId);
                        final int uniformMessageId =
                                ++uniformUniqueMessageId;
                        message.setFieldValue(
                            16589, uniformMessageId);
                        blFacility.writeMessage(
                                connectionConfig,
                                message,
                                0,
                                bIsSending,
                                messageStrBytes,
                                0,
                                0,
                                null,
                                0,
                                0);
                    }
                    endTime = System.currentTimeMillis();
                    long timePassed = endTime - startTime;
                    UtilityFunctions.writeln(
                            writer, outputTag + "elapsed time: " +  timePassed + "");
                    // Rate is writes × 1000 / elapsed ms, e.g. 5000 writes in 250 ms gives
                    // 20000.0; when the loop takes under a millisecond the division is skipped and
                    // the value stays writes × 1000.
                    double messagesPerSecond =
                        numberOfWrites * 1000L;
                    if (timePassed > 0) {
                        messagesPerSecond /= (double) timePassed;
                    }
                    UtilityFunctions.writeln(
                            writer,  outputTag + "speed: " + messagesPerSecond + "");
                    // Restores the sequence numbers saved before the writes.
                    engineProxy.setSeqNum(systemTicket,
                                          connectionName,
                                          seqNumbers[0],
                                          seqNumbers[1]);
                    // testing retrieval facilities
                    runFacilityTests(writer, blFacility,
                                     benchmarkConnectionName);
                }
                finally {
                    try {
                        // Rows cannot be deleted from a hybrid facility, so they are left in place
                        // and a note is printed.
                        if (blFacility instanceof ELTHybridMessageLogFacility) {
                            UtilityFunctions.writeln(writer,
                                    "Cannot delete test messages from hybrid log facility");
                        }
                        else {
                            blFacility.executeDelete(
                                    benchmarkConnectionName, 1, null);
                        }
                    }
                    catch (Exception e) {
                        ELTSystem.getLogFacility().warning().write(
                                "Failed to delete test messages", e);
                    }
                    engineManager.removeConnectionName(
                            UserTicket.getSystemTicket(),
                            benchmarkConnectionName);
                }
            }
            else {
                // testing only retrieval facilities
                runFacilityTests(writer, facility, connectionName);
            }
            UtilityFunctions.writeln(writer, "Done!");
            return 0;
        }
        catch (Exception e) {
            // Errors go to the system log rather than to the command writer.
            ELTSystem.getLogFacility().error().write(e);
            return constantOne;
        }
        finally {
            // Releases the reservation on every exit after it was taken, including exceptions.
            if (bConnectionRegistered) {
                synchronized (runningConnections) {
                    runningConnections.remove(connectionName);
                }
            }
        }
    }

    /**
     * Runs the retrieval timings in a fixed order; each test catches its own storage exception, so
     * one failing call does not stop the later ones. All durations are printed in milliseconds.
     */
    private void runFacilityTests(
            Writer writer,
            final IELTMessageLogFacility facility,
            final ELTConnectionName connectionName) {
        testGetLastMessageIds(writer, facility, connectionName);
        testGetLastConnectionUniformMessageId(
                writer, facility, connectionName);
        testGetConnectionState(writer, facility, connectionName);
        testGetLastGoodMsgSeqNum(writer, facility, connectionName);
        testGetSeqNumRangeOfPendingMessages(writer, facility, connectionName);
    }

    /**
     * Makes one getLastMessageId call for each ELTConnectionMessageIdType value and prints each
     * duration; the returned ids are discarded.
     */
    protected void testGetLastMessageIds(
            Writer writer,
            final IELTMessageLogFacility facility,
            final ELTConnectionName connectionName) {
        UtilityFunctions.writeln(writer,
                "\nTesting getLastMessageId ...");
        for (ELTConnectionMessageIdType idType :
                ELTConnectionMessageIdType.values())
        {
            long startTime = System.currentTimeMillis();
            try {
                facility.getLastMessageId(
                        connectionName, idType.getInitialId());
            }
            catch (PersistentStorageException e) {
                ELTSystem.getLogFacility().error().write(e);
            }
            long endTime = System.currentTimeMillis();
            UtilityFunctions.writeln(writer, 
                    "\t" + idType + ": " + (endTime - startTime) + "");
        }
        UtilityFunctions.writeln(writer,
                "... testing getLastMessageId done!");
    }

    protected void testGetConnectionState(
            Writer writer,
            final IELTMessageLogFacility facility,
            final ELTConnectionName connectionName)
    {
        // Runs only when optimized state storing is enabled; the timed call is getLastMessageIds.
        if (ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING) {
            UtilityFunctions.writeln(writer, 
                    "\nTesting getConnectionState ...");
            long startTime = System.currentTimeMillis();
            try {
                facility.getLastMessageIds(connectionName);
            }
            catch (PersistentStorageException e) {
                ELTSystem.getLogFacility().error().write(e);
            }
            long endTime = System.currentTimeMillis();
            UtilityFunctions.writeln(writer, 
                    "... testing getConnectionState done in " + 
                        (endTime - startTime) + "");
        }
    }

    protected void testGetLastConnectionUniformMessageId(
            Writer writer,
            final IELTMessageLogFacility facility,
            final ELTConnectionName connectionName)
    {
        UtilityFunctions.writeln(writer, 
                "\nTesting getLastConnectionUniformMessageId ...");
        long startTime = System.currentTimeMillis();
        try {
            facility.getLastConnectionUniformMessageId(connectionName);
        }
        catch (PersistentStorageException e) {
            ELTSystem.getLogFacility().error().write(e);
        }
        long endTime = System.currentTimeMillis();
        UtilityFunctions.writeln(writer, 
                "... testing getLastConnectionUniformMessageId done in " + 
                    (endTime - startTime) + "");
    }

    /**
     * Returns the reset time, or null when the lookup threw, so callers must accept a null date.
     */
    protected Date testGetLastResetTime(
            Writer writer,
            final IELTMessageLogFacility facility,
            final ELTConnectionName connectionName)
    {
        UtilityFunctions.writeln(writer, 
                "\nTesting getLastResetTime ...");
        long startTime;
        Date resetTime = null;
        startTime = System.currentTimeMillis();
        try {
            resetTime = facility.getLastResetTime(connectionName);
        }
        catch (PersistentStorageException e) {
            ELTSystem.getLogFacility().error().write(e);
        }
        long endTime = System.currentTimeMillis();
        UtilityFunctions.writeln(writer, 
                "... testing getLastResetTime done in " + 
                    (endTime - startTime) + "");
        
        return resetTime;
    }
    
    /**
     * Uses the reset time from testGetLastResetTime for both calls, first with true (printed as
     * sent), then with false (printed as received); both calls share one try, so a failure in the
     * first skips the second.
     */
    protected void testGetLastGoodMsgSeqNum(
            Writer writer,
            final IELTMessageLogFacility facility,
            final ELTConnectionName connectionName)
    {
        Date resetTime = testGetLastResetTime(writer, facility, connectionName);
        
        UtilityFunctions.writeln(writer, 
                "\nTesting getLastGoodMsgSeqNum ...");
        try {
            long startTime, endTime;
            startTime = System.currentTimeMillis();
            facility.getLastGoodMsgSeqNum(true, connectionName, resetTime);
            endTime = System.currentTimeMillis();
            UtilityFunctions.writeln(writer, 
                    "\t last sent seqNum: " + (endTime - startTime) + "");
            startTime = System.currentTimeMillis();
            facility.getLastGoodMsgSeqNum(false, connectionName, resetTime);
            endTime = System.currentTimeMillis();
            UtilityFunctions.writeln(writer,
                    "\t last received seqNum: " + (endTime - startTime) + "");
        }
        catch (PersistentStorageException e) {
            ELTSystem.getLogFacility().error().write(e);
        }
        UtilityFunctions.writeln(writer, 
            "... testing getLastGoodMsgSeqNum done!");
    }

    protected void testGetSeqNumRangeOfPendingMessages(
            Writer writer,
            final IELTMessageLogFacility facility,
            final ELTConnectionName connectionName)
    {
        // The reset-time lookup is timed and printed before the pending-range test.
        testGetLastResetTime(writer, facility, connectionName);
        
        UtilityFunctions.writeln(writer, 
                "\nTesting getSeqNumRangeOfPendingMessages ...");
        try {
            long startTime, endTime;
            startTime = System.currentTimeMillis();
            facility.getSeqNumRangeOfPendingMessages(
                    connectionName, null);
            endTime = System.currentTimeMillis();
            UtilityFunctions.writeln(writer, 
                    "... testing getSeqNumRangeOfPendingMessages done in " +
                        (endTime - startTime) + "");
        }
        catch (PersistentStorageException e) {
            ELTSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Works on a clone, renames it to the benchmark name and switches it to loopback mode, so the
     * copy can be registered beside the real connection.
     */
    private XMLData prepareBenchmarkConnectionData(XMLData connectionData) {
        XMLData result = connectionData.clone();
        result.setAttributeValue("name", benchmarkConnectionName.getName());
        result.setAttributeValue("", benchmarkConnectionName.getName());
        result.setAttributeValue("connectionMode", ELTConnectionMode.LOOPBACK.getName());
        return result;
    }
}
