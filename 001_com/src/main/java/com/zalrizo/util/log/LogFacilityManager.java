package com.zalrizo.util.log;

import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and keeps the log facilities of the process, as configured by the OutputLogFacilityList
 * section:
 *
 * <pre>
 * &lt;OutputLogFacilityList&gt;
 *   &lt;OutputLogFacility name="Main" outputDestination="logs/app_$(ProcessId).log"&gt;
 *     &lt;DebugLogger outputLevel="1"/&gt;
 *     &lt;InfoLogger/&gt;
 *     &lt;WarningLogger alsoToStandardOutput="true"/&gt;
 *     &lt;ErrorLogger outputDestination="stderr"/&gt;
 *   &lt;/OutputLogFacility&gt;
 *   &lt;OutputLogFacility name="Other" implementationClass="com.zalrizo.util.log.Log4JLogFacility"/&gt;
 * &lt;/OutputLogFacilityList&gt;
 * </pre>
 *
 * A facility without implementationClass is a {@link ConfiguredLogFacility}: one {@link Logger}
 * per severity, each configured from its element (see Logger.configure) and writing to its
 * outputDestination, or else to the facility's. A destination is a file name, in which
 * "$(StartMoment)", "$(CurrentMoment)", "$(StartTime)" and "$(ProcessId)" are filled in, or
 * "stdout" / "stderr". The system property disableLogFacilityOutputDestinations=true sends every
 * logger to standard output, and forceOutputDestinations=&lt;destination&gt; sends every logger there.
 * <p>
 * The first configured facility is the default one; before initialize, or with no facility
 * configured, the default facility writes debug and info to standard output and warnings and
 * errors to standard error.
 */
public final class LogFacilityManager {
    public static final String DEBUG_LOGGER = "DebugLogger";
    public static final String INFO_LOGGER = "InfoLogger";
    public static final String WARNING_LOGGER = "WarningLogger";
    public static final String ERROR_LOGGER = "ErrorLogger";

    public static final String ATTR_NAME = "name";
    public static final String ATTR_OUTPUT_DESTINATION = "outputDestination";
    public static final String STDOUT_DESTINATION = "stdout";
    public static final String STDERR_DESTINATION = "stderr";

    /**
     * The insertion-ordered map makes iterator() list the facilities in configuration order.
     */
    private static final Map<String, ILogFacility> facilities = new LinkedHashMap<String, ILogFacility>();
    private static ILogFacility defaultFacility;
    private static ILogFacility consoleFacility;

    private LogFacilityManager() {
    }

    /**
     * Creates the facilities of the list element; a null element leaves only the console facility.
     * Facilities created by an earlier call are kept unless a new one takes their name.
     */
    public static synchronized void initialize(XMLData facilityList) {
        // A null list changes nothing. The default facility stays the console one if no facility
        // was configured before.
        if (null == facilityList)
            return;
        for (XMLData facilityData : facilityList.getChildrenByTagName(GlobalDefs.CFG_OUTPUT_LOG_FACILITY)) {
            // An unnamed facility is stored under "". A later facility with the same name replaces
            // the earlier one in the map, but the default stays whichever facility was created
            // first.
            String name = facilityData.getAttributeStringValue(ATTR_NAME, "");
            ILogFacility facility = UtilityFunctions.instantiateObject(facilityData, ConfiguredLogFacility.class);
            facilities.put(name, facility);
            // The default is set only once, so later calls to initialize never change it.
            if (null == defaultFacility)
                defaultFacility = facility;
        }
    }

    /**
     * The facility with the name; the default facility for null or an unknown name.
     */
    public static synchronized ILogFacility getLogFacility(String name) {
        // A null name is treated like an unknown name.
        ILogFacility facility = null == name ? null : facilities.get(name);
        return null != facility ? facility : getDefaultLogFacility();
    }

    public static synchronized ILogFacility getDefaultLogFacility() {
        if (null != defaultFacility)
            return defaultFacility;
        // The console facility is created lazily, reused afterwards, and never put in the map.
        if (null == consoleFacility)
            consoleFacility = new ConfiguredLogFacility();
        return consoleFacility;
    }

    /**
     * The configured facilities, or the default one alone when none is configured.
     */
    public static synchronized Iterator<ILogFacility> iterator() {
        // Returning a copy lets callers iterate outside the lock. Removing through the iterator
        // leaves the map untouched.
        List<ILogFacility> list = new ArrayList<ILogFacility>(facilities.values());
        if (list.isEmpty())
            list.add(getDefaultLogFacility());
        return list.iterator();
    }

    /**
     * A facility of four {@link Logger}s set up from its configuration element.
     */
    public static class ConfiguredLogFacility implements ILogFacility, IInitializable {
        private String name = "Console";
        /**
         * Index order is debug, info, warning, error. Indexes 0 and 1 use standard output, and 2
         * and 3 use standard error.
         */
        private final Logger[] loggers = new Logger[4];

        /**
         * Console loggers, used until a configuration is given.
         */
        public ConfiguredLogFacility() {
            for (int i = 0; i < loggers.length; i++) {
                loggers[i] = new Logger();
                loggers[i].initialize(i < 2 ? System.out : System.err);
            }
        }

        public void initialize(XMLData configData) {
            // A facility without a name attribute gets "".
            name = configData.getAttributeStringValue(ATTR_NAME, "");
            String facilityDestination = configData.getAttributeStringValue(ATTR_OUTPUT_DESTINATION, null);
            String[] loggerNames = { DEBUG_LOGGER, INFO_LOGGER, WARNING_LOGGER, ERROR_LOGGER };
            for (int i = 0; i < loggers.length; i++) {
                // A missing logger element is replaced by an empty one, so the logger still gets
                // default settings and the facility destination.
                XMLData loggerData = configData.getDocumentPart(loggerNames[i], false);
                if (null == loggerData)
                    loggerData = XMLData.valueOf("<" + loggerNames[i] + "/>");
                // The logger's own destination overrides the facility's. It is null when neither
                // is set, which means the console.
                String destination = loggerData.getAttributeStringValue(ATTR_OUTPUT_DESTINATION, facilityDestination);
                Logger logger = new Logger();
                try {
                    openDestination(logger, destination, i < 2 ? System.out : System.err);
                } catch (IOException e) {
                    // The logger keeps writing to the console rather than losing its output.
                    e.printStackTrace();
                    logger.initialize(i < 2 ? System.out : System.err);
                }
                // For a facility named "Main", the error logger gets { "Main", "ErrorLogger" }.
                logger.setTopicArguments(new Object[] { name, loggerNames[i] });
                logger.configure(loggerData, loggerNames[i]);
                // The slot keeps the previous logger until the new one is fully configured.
                loggers[i] = logger;
            }
        }

        private static void openDestination(Logger logger, String destination, PrintStream console) throws IOException {
            // A forced destination wins over the disable property.
            String forced = System.getProperty(GlobalDefs.FORCE_LOG_FACILITY_OUTPUT_DESTINATIONS);
            if (null != forced)
                destination = forced;
            else if (Boolean.getBoolean(GlobalDefs.DISABLE_LOG_FACILITY_OUTPUT_DESTINATIONS))
                destination = STDOUT_DESTINATION;

            // A null destination means the console stream of the logger's severity. "stdout" and
            // "stderr" are matched case-insensitively.
            if (null == destination)
                logger.initialize(console);
            else if (STDOUT_DESTINATION.equalsIgnoreCase(destination))
                logger.initialize(System.out);
            else if (STDERR_DESTINATION.equalsIgnoreCase(destination))
                logger.initialize(System.err);
            else
                logger.initialize(new TextFormatter().format(destination, new LogOutputDestinationValueFiller()));
        }

        public String getName() {
            return name;
        }

        public ILogger debug() {
            return loggers[0];
        }

        public ILogger info() {
            return loggers[1];
        }

        public ILogger warning() {
            return loggers[2];
        }

        public ILogger error() {
            return loggers[3];
        }

        public void initializePublishers() {
            for (Logger logger : loggers)
                logger.initializePublishers(GlobalSystem.getDefaultTopicSession());
        }

        /**
         * With the system property suppressLoggingAtShutdown=true, the loggers go quiet once the
         * system starts to shut down.
         */
        public void startGlobalUninitialize() {
            if (Boolean.getBoolean(GlobalDefs.SUPPRESS_LOGGING_AT_SHUTDOWN)) {
                for (Logger logger : loggers)
                    logger.suppressLogging();
            }
        }

        /**
         * Writes out what is queued and gives back the loggers' hold on the output queue.
         */
        public void uninitialize() {
            // Flushing first lets the queued lines go out before queuing is turned off.
            flush();
            for (Logger logger : loggers)
                logger.setQueuedOutputEnabled(false);
        }

        public void flush() {
            loggers[0].flush();
        }
    }
}
