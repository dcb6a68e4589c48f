package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.message.ELTAllMessagesInfo;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Custom FIX message logger.
 * <p>Started, stopped and configured with specific custom Commands.<br>
 * Loggs inbound and outbound FIX messages to files named according to a FIX session name
 * located in <code>$&#123;LOGS_DIR&#125;</code> by default.<br>
 * <p>
 * <code>ELTFixMessageLogFacility</code> uses XML configuration file as input parameters.
 * Here are possible attributes of the input XML file:<br>
 * <ul>
 * <li><code>logFolder</code>: The location of the generated log files (default: <code>$&#123;LOGS_DIR&#125;</code>)
 * <li><code>includeConnections</code>: Regex of FIX connection names to log to (no default)
 * <li><code>excludeConnections</code>: Regex of FIX connection names to <I>exclude</I> from logging (no default).
 * 		<code>excludeConnections</code> is applied over the result of <code>includeConnections</code>
 * <li><code>logMessageTypes</code>: Comma separated message types to log (if not defined, all Application messages are logged)
 * </ul>
 *
 * List of new commands, defined in this class:<br>
 * <ul>
 * <li><code>fixLogStart</code> (<code>flstart</code>) [<code>config_file_Name</code>]. Starts a FIX Message logging create log files for the pecified
 * connections (based on provided configuration file)</li>
 * <li><code>fixLogRestart</code> (<code>flr</code>) [<code>-c(lear)</code>]. Restarts FIX logging with the last given configuration and specified options</li>
 * <li><code>fixLogStop</code> (<code>flstop</code>). Stops logging</li>
 * <li><code>fixLogState</code> (<code>flstate</code>). Prints the current FIX logging state</li>
 * </ul>
 *
 */
public class ELTFixMessageLogFacility {

    /**
     * true if FIX message logging should be used within the framework.<p>
     * This flag is used by whoever uses <code>ELTFixMessageLogFacility</code>.
     */
    public static final boolean FIX_LOG_ENABLED = UtilityFunctions.getSystemPropertyBooleanValue("fixLogEnabled", false);

    /**
     * Attribute names read from the root element of the XML config file passed to start().
     */
    protected static final String CFG_LOG_FOLDER = "logFolder";
    protected static final String CFG_INCLUDE_CONNECTIONS = "includeConnections";
    protected static final String CFG_EXCLUDE_CONNECTIONS = "excludeConnections";
    protected static final String CFG_LOG_MESSAGE_TYPES = "logMessageTypes";

    /**
     * Taken from the LOGS_DIR system property when the class loads. It can be null, and start()
     * then passes it straight to new File(...).
     */
    protected static final String DFLT_LOG_FOLDER = System.getProperty("LOGS_DIR");

    // The last part of generated log file names...
    protected static final String FIX_LOG_FILE_EXT = ".fixlog";

    // Set "command registrar" to control FIX message logger from command line
    static {
        // Commands are registered only when the fixLogEnabled system property is true at class
        // load. Otherwise none of the fixLog* commands exist, though the API can still be called
        // directly.
        if(FIX_LOG_ENABLED) {
            ELTCmdGroupHandler defaultInstance = ELTCmdGroupHandler.getDefaultInstance();
            new ELTCmdFixLogStart().registerInGroupHandler(defaultInstance);
            new ELTCmdFixLogRestart().registerInGroupHandler(defaultInstance);
            new ELTCmdFixLogStop().registerInGroupHandler(defaultInstance);
            new ELTCmdFixLogState().registerInGroupHandler(defaultInstance);
        }
    }

    // The only FIX message logger instance.
    private static ELTFixMessageLogFacility instance = null;

    /**
     * Stays false until start() has fully succeeded. logMessage() and restart() refuse to work
     * while it is false.
     */
    private boolean started = false;

    // Name of the last config file used or null if none.
    private String configFileName = null;

    // Folder where the generated files will be stored. May not exist! Must not end with "\" or "/"...
    private String logFolder;

    // The resulting set of FIX sessions to log
    private Set<String> loggedConnections = new HashSet<String>();
    // Message types to log (should be sorted everytime if filled) or null if all application messages (non-admin!)
    // should be logged.
    private String[] loggedMessageTypes = null;

    // Currently opened log streams, created one by one, for each FIX session, since messages are logged, keyed by the FIX session name
    private Map<String, PrintWriter> writers = new HashMap<String, PrintWriter>(1);

    /**
     * Creates and return the only instance of FIXMessageLogger if not yet created.
     */
    public static ELTFixMessageLogFacility getInstance() {
        // Lazy creation with no synchronization. Two threads making their first call together
        // could each build their own instance.
        if(instance==null) {
            instance = new ELTFixMessageLogFacility();
        }
        return instance;
    }

    /**
     * Private CONSTRUCTOR -- cannot by called directly.
     * Use getInstance() instead...
     */
    private ELTFixMessageLogFacility() {
    }

    /**
     * Starts FIX message logging for the configuration set in configuration XML file.
     *
     * @param configFileName Name of config file given
     *
     * @throws IllegalStateException if config file is empty or not valid
     * @throws RuntimeException in other cases
     */
    public synchronized void start(String configFileName) throws RuntimeException {
        // An unreadable or empty file leaves every earlier setting in place, including started,
        // configFileName and the filters, because the check throws before any field is touched.
        XMLData xmlData = new XMLData(configFileName);
        if(xmlData.isDummyRoot()) {
            throw new IllegalStateException("Couldn't read '" + configFileName + "': it is either empty or invalid");
        }
        // configFileName is recorded before the folder and filters are resolved. If a later step
        // throws, it already holds the new name while started keeps its old value.
        this.configFileName = configFileName;
        // The folder is only created here. Files inside it are opened lazily on the first logged
        // message for each connection.
        logFolder = xmlData.getAttributeStringValue(CFG_LOG_FOLDER, DFLT_LOG_FOLDER);
        File file = new File(logFolder);
        if(!file.exists()) {
            if(file.mkdirs()) {
                ELTSystem.getLogFacility().info().write(2, "Creating FIX message log folder: " + logFolder);
            } else {
                ELTSystem.getLogFacility().warning().write(2, "Unable to created FIX message log folder: "
                        + logFolder + ". Using common log folder instead");
                // Falls back to the default without checking that it exists. Writes then fail in
                // logMessage() and are only printed as stack traces.
                logFolder = DFLT_LOG_FOLDER;
            }
        }
        // Strips one trailing separator so that getLogFilePath() does not produce a double
        // separator. For example, "logs/" becomes "logs", which yields "logs/CONN.fixlog".
        if(logFolder.endsWith("/") || logFolder.endsWith("\\")) {
            logFolder = logFolder.substring(0, logFolder.length()-1);
        }

        // The connection set is a snapshot taken at start. Connections added to the engine later
        // are not logged until the next start or restart.
        ELTConnectionName[] allConnections = ELTSystem.getEngineProxy().getConnectionNameList(GlobalSystem.getUserTicket());
        String includedPattern = xmlData.getAttributeStringValue(CFG_INCLUDE_CONNECTIONS, null);
        String excludedPattern = xmlData.getAttributeStringValue(CFG_EXCLUDE_CONNECTIONS, null);
        // Rebuilt from scratch on every start. Writers already open for connections that no longer
        // match stay in writers and are closed only by stop() or restart(true).
        loggedConnections.clear();
        for(int j=0; j<allConnections.length; j++) {
            String conName = allConnections[j].getName();
            // Both patterns must match the whole name under String.matches. The include filter
            // runs first and the exclude filter then removes names from what it passed. A null
            // pattern means no filtering at that step.
            if(includedPattern != null) {
                if(!conName.matches(includedPattern)) {
                    continue;
                }
            }
            if(excludedPattern != null) {
                if(conName.matches(excludedPattern)) {
                    continue;
                }
            }
            loggedConnections.add(conName);
        }
        String logMessageTypes = xmlData.getAttributeStringValue(CFG_LOG_MESSAGE_TYPES, null);
        if(logMessageTypes!=null) {
            loggedMessageTypes = UtilityFunctions.getTokens(logMessageTypes, ",", true);
                // The array must stay sorted because logMessage() looks types up with
                // Arrays.binarySearch. An unsorted array would silently miss types.
                Arrays.sort(loggedMessageTypes);
                // Extract from "loggedMessageTypes" unknown message types (if any)...
                Set<String> unknownMessageTypes = new HashSet<String>(1);
                // Unknown types are only warned about and dropped, so a typo in the config does
                // not stop logging of the valid types.
                ELTAllMessagesInfo msgInfo = ELTSystem.protocol().getMessagesInfo();
                for(int j=0; j<loggedMessageTypes.length; j++) {
                    String item = loggedMessageTypes[j];
                    if(!msgInfo.isMessageTypeSupported(item)) {
                        unknownMessageTypes.add(item);
                        ELTSystem.getLogFacility().warning().write("Unknown log message type '" + item + "' -- ignoring");
                    }
                }
                if(!unknownMessageTypes.isEmpty()) {
                    loggedMessageTypes = UtilityFunctions.excludeFromArray(loggedMessageTypes,
                            unknownMessageTypes.toArray(new String[unknownMessageTypes.size()]));
                }
        } else {
            // null means all non-admin message types are logged, not that nothing is.
            loggedMessageTypes = null;
        }

        // Set "started" as the last one in case of any error...
        started = true;
    }

    /**
     * Restarts logging using the same config file.
     *
     * @param clearLogs deletes all the recorded log files during the previous session
     */
    public synchronized void restart(boolean clearLogs) {
        if(!started) {
            throw new IllegalStateException("Cannot restart FIX Message Logger -- it has not been started yet");
        }
        if(clearLogs) {
            // Each writer is closed before its file is deleted, because some platforms refuse to
            // delete a file that is still open. Only files that had a writer during this run are
            // deleted.
            for(Iterator iter = writers.entrySet().iterator(); iter.hasNext();) {
                Map.Entry element = (Map.Entry) iter.next();
                PrintWriter writer = (PrintWriter) element.getValue();
                writer.close();
                String fixSessionName = (String) element.getKey();
                String filePath = getLogFilePath(fixSessionName);
                ELTSystem.getLogFacility().debug().write("Deleting log file " + filePath + "...");
                if(!new File(filePath).delete()) {
                    ELTSystem.getLogFacility().error().write("Failed to delete log file '"
                            + filePath + "'. You can try to delete it manually");
                }
            }
            writers.clear();
        }
        // Rereads the same file, so edits made to it since the last start take effect. Without
        // clearLogs, existing writers keep appending to their current files.
        start(configFileName); // if any param is incorrect, we will have an exception...
    }

    /**
     * Stops all started FIX message loggers and clears internally cached config file name.
     */
    public synchronized void stop() {
        // Closing flushes any buffered output. A failure on one writer is printed and the loop
        // still closes the rest.
        for(Iterator iter = writers.values().iterator(); iter.hasNext();) {
            Writer writer = (Writer) iter.next();
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writers.clear();
        // Clearing the name lets fixLogStart accept the same file again after a stop.
        configFileName = null;
        started = false;
    }

    /**
     * Returns the currently used config file. Note it may be <code>null</code> if
     * no messages logging was yet started.
     */
    public String getConfigFileName() {
        return configFileName;
    }

    /**
     * Indicates if the FIX message logging has started or not (started == true shouldn't indicate
     * some messages have been really logged -- no connections may be configured for that or no
     * actual communication occurred...).
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Logs the given message, if it is currently permitted, into the corresponding file.
     *
     * @throws IllegalStateException if MessageLogger hasn't been yet started by the last moment
     */
    public synchronized void logMessage(ELTMessage message, byte[] prefix, int prefixOffset, int prefixLen,
            byte[] suffix, int suffixOffset, int suffixLen) {
        // The method is synchronized because writers is a plain HashMap, and concurrent messages
        // must neither create two writers for one connection nor interleave their lines.
        if(!started) {
            throw new IllegalStateException("FIX Message Logger is not started yet");
        }
        if(message == null) {
            throw new IllegalArgumentException("Logged message is null");
        }
        String connectionName = message.connectionName();
        if(connectionName==null || connectionName.isEmpty()) {
            throw new IllegalArgumentException("Connection name is null");
        }
        // With no explicit type list, admin messages are skipped. With a list, only the types in
        // it are logged, admin types included.
        boolean messageTypeAllowed = loggedMessageTypes==null ?
                !message.isAdminType() : Arrays.binarySearch(loggedMessageTypes, message.msgType()) >= 0;
        if(messageTypeAllowed && loggedConnections.contains(connectionName)) {
            PrintWriter writer = writers.get(connectionName);
            if(writer==null) {
                try {
                    // Opens in append mode, so a restart without clearing, or a new process, keeps
                    // earlier entries. Autoflush is off, so the flush() below is needed for each
                    // entry to reach the file.
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(getLogFilePath(connectionName), true)), false);
                    writers.put(connectionName, writer);
                } catch (IOException e) {
                    // The writer is not cached on failure, so the next message for this connection
                    // tries to open the file again. The current message is lost.
                    e.printStackTrace();
                    return;
                }
            }
            boolean fromCounterParty = ELTUtilityFunctions.isMessageFromCounterParty(message);
            // Each entry is a direction line, the raw bytes (prefix followed by suffix), the
            // message's own toString() form, and a blank separator line.
            writer.println(fromCounterParty ? "Received:" : "Sent:");
            writer.println(ELTAsciiUtilityFunctions.toString(prefix, prefixOffset, prefixLen) +
                    ELTAsciiUtilityFunctions.toString(suffix, suffixOffset, suffixLen));
            writer.println(message.toString());
            writer.println();
            writer.flush();
        }
    }

    /**
     * Prints information about a current logger state to a given <code>Writer</code>.
     *
     * @param consoleOutput a stream to write to
     */
    public void printState(Writer consoleOutput) {
        // Only the started flag is checked, so after a failed first start nothing but "No config"
        // is shown.
        if(!started) {
            UtilityFunctions.writeln(consoleOutput, "No config");
            return;
        }
        UtilityFunctions.writeln(consoleOutput, "Current config file '" + configFileName + "':");
        try {
            // A load failure is swallowed and the rest of the state is still printed.
            UtilityFunctions.writeln(consoleOutput, UtilityFunctions.bytesToString(ResourceLoader.load(configFileName)));
        } catch (ResourceLoaderException e) {
            // We already checked for it during configFileName validation...
        }
        try {
            UtilityFunctions.writeln(consoleOutput, "Log folder has resolved to: " + (new File(logFolder)).getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        UtilityFunctions.writeln(consoleOutput, "Logged connections: " + loggedConnections.toString());
        // null and an empty array are both shown as all application messages.
        String messageTypes = loggedMessageTypes!=null && loggedMessageTypes.length > 0
                ? Arrays.toString(loggedMessageTypes) : "all application messages";
        UtilityFunctions.writeln(consoleOutput, "Logged message types: " + messageTypes);
    }

    private String getLogFilePath(String fixSessionName) {
        // The file name is the session name plus ".fixlog". For example, folder "/var/log" and
        // session "CONN1" give "/var/log/CONN1.fixlog" on a platform using "/".
        return logFolder + System.getProperty("file.separator") + fixSessionName + FIX_LOG_FILE_EXT;
    }

    /**
     * Command to start FIX message logging.
     */
    private static class ELTCmdFixLogStart extends ELTCmdSelfRegistrar {
        public static final String CMD_NAME = "fixLogStart";
        public static final String CMD_ALIAS = "flstart";
        public static final String CMD_DESCR =
            "Starts FIX message logging according to provided configuration.\n"
            + "Usage: " + CMD_NAME + " <config_file_name>";
        private static final String USAGE = "Usage: fixLogStart <config_file_name>";

        public String getCommand() {
            return CMD_NAME;
        }
        public String getDescription() {
            return CMD_DESCR;
        }
        public String[] getCommandAliases() {
            return new String[] {CMD_ALIAS};
        }
        public int commandEntered(Writer consoleOutput, String commandAlias, String[] args) throws IllegalArgumentException {
            // Returns 1 for any failure or no-op and 0 only when logging actually started.
            if(args.length==0) {
                UtilityFunctions.writeln(consoleOutput, "Config file name is missing. " + USAGE);
                return 1;
            }
            String configFileName = args[0];
            try {
                // A missing file also stops any logging already running, so the previous
                // configuration does not keep going.
                if(!ResourceLoader.doesResourceExist(configFileName)) {
                    UtilityFunctions.writeln(consoleOutput, "Config file name '" + configFileName + "' doesn't exist");
                    ELTFixMessageLogFacility.getInstance().stop();
                    UtilityFunctions.writeln(consoleOutput, "FIX message logging stopped");
                    return 1;
                }
            } catch (ResourceLoaderException e) {
                // incorrect URL
                e.printStackTrace();
            }
            // Naming the running file again is a no-op. Use fixLogRestart to reload it.
            if(configFileName.equals(ELTFixMessageLogFacility.getInstance().getConfigFileName())) {
                UtilityFunctions.writeln(consoleOutput, "The same config URL specified -- do nothing");
                return 1;
            }
            try {
                ELTFixMessageLogFacility.getInstance().start(configFileName);
                UtilityFunctions.writeln(consoleOutput, "FIX message logging started");
            } catch (Exception e) {
                UtilityFunctions.writeln(consoleOutput, "Error while starting a FIX message logger:");
                UtilityFunctions.writeln(consoleOutput, e.toString());
                return 1;
            }
            return 0;
        }
    }

    /**
     * Command to restart FIX message logging.
     */
    private static class ELTCmdFixLogRestart extends ELTCmdSelfRegistrar {
        public static final String CMD_NAME = "fixLogRestart";
        public static final String CMD_ALIAS = "flr";
        private static final String USAGE =
            "Usage: " + CMD_NAME + " [-c(lear)]\n" + CMD_ALIAS + " -c" + "\tdeletes all log files created during"
            + " previous session before restarting";
        public static final String CMD_DESCR =
            "Restarts FIX message logging with the last config file\n"
            + USAGE;
        private static final String CLEAR_SHORT_OPTION = "-c";
        private static final String CLEAR_LONG_OPTION = "-clear";

        public String getCommand() {
            return CMD_NAME;
        }
        public String getDescription() {
            return CMD_DESCR;
        }
        public String[] getCommandAliases() {
            return new String[] {CMD_ALIAS};
        }
        public int commandEntered(Writer consoleOutput, String commandAlias, String[] args) throws IllegalArgumentException {
            boolean clear = false;
            // Only args[0] is examined and extra arguments are ignored. "-c" and "-clear" are the
            // only accepted values.
            if(args.length>=1) {
                if(args[0].equals(CLEAR_SHORT_OPTION) || args[0].equals(CLEAR_LONG_OPTION)) {
                    clear = true;
                } else {
                    UtilityFunctions.writeln(consoleOutput, "Unrecognized parameter '" + args[0] + "' -- do nothing\n"
                            + USAGE);
                    return 1;
                }
            }
            // This throws IllegalStateException if logging was never started, or has been stopped
            // since, because stop() resets started.
            ELTFixMessageLogFacility.getInstance().restart(clear);
            UtilityFunctions.writeln(consoleOutput, "FIX message logging restarted");
            return 0;
        }
    }

    /**
     * Command to stop FIX message logging.
     */
    private static class ELTCmdFixLogStop extends ELTCmdSelfRegistrar {
        public static final String CMD_NAME = "fixLogStop";
        public static final String CMD_ALIAS = "flstop";
        public static final String CMD_DESCR = "Stops all FIX message logging";

        public String getCommand() {
            return CMD_NAME;
        }
        public String getDescription() {
            return CMD_DESCR;
        }
        public String[] getCommandAliases() {
            return new String[] {CMD_ALIAS};
        }
        public int commandEntered(Writer consoleOutput, String commandAlias, String[] args) throws IllegalArgumentException {
            ELTFixMessageLogFacility.getInstance().stop();
            UtilityFunctions.writeln(consoleOutput, "FIX message logging stopped");
            return 0;
        }
    }

    /**
     * Command to print FIX message logger state.
     */
    private static class ELTCmdFixLogState extends ELTCmdSelfRegistrar {
        public static final String CMD_NAME = "fixLogState";
        public static final String CMD_ALIAS = "flstate";
        public static final String CMD_DESCR = "Prints current FIX logging settings";

        public String getCommand() {
            return CMD_NAME;
        }
        public String getDescription() {
            return CMD_DESCR;
        }
        public String[] getCommandAliases() {
            return new String[] {CMD_ALIAS};
        }
        public int commandEntered(Writer consoleOutput, String commandAlias, String[] args) throws IllegalArgumentException {
            ELTFixMessageLogFacility.getInstance().printState(consoleOutput);
            return 0;
        }
    }

}
