/*
 * Process-wide holder of the single MQ gate. initialize accepts XML or an already built
 * configuration, registers the MQ console commands once, logs the MQ client library in use,
 * creates and initializes the gate, and installs a filter on the MQ exception log. The lifecycle
 * methods are static synchronized, so they never interleave. initialized is reset by uninitialize
 * and can be set again by a later initialize, while commandsRegistered stays true once set.
 * describeMqApi reports the MQ package metadata, and main only prints that report.
 */
package com.zalrizo.eltrader.engine.mq;

import com.ibm.mq.MQException;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdCleanQueue;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdGateConfig;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdGateInit;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdGateReinit;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdGateUninit;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdGroupHandler;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdListMessages;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdPutTestMessage;
import com.zalrizo.eltrader.engine.mq.cmd.ELTMqCmdTraceLevel;
import com.zalrizo.eltrader.engine.mq.xml.XMLMqGateConfig;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.WriterOutputStream;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class ELTMqSystem {
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static ELTMqSystem instance = new ELTMqSystem();
    private static boolean initialized = false;
    private static boolean commandsRegistered = false;
    /**
     * Null until the first initialize and kept after uninitialize, so getConfig needs a prior
     * initialize.
     */
    private ELTMqGate gate = null;

    public static final synchronized void initialize(XMLData mqConfig)
            throws ELTMqInvalidConfigException, ELTEngineException {
        initialize(mqConfig, false);
    }

    public static final synchronized void initialize(XMLData mqConfig, boolean flushMqQueues)
            throws ELTMqInvalidConfigException, ELTEngineException {
        // Accepts either the MQGate element itself or a document containing one; if none is found,
        // it logs and returns without initializing.
        if (!mqConfig.getName().equals("MQGate")) {
            mqConfig = mqConfig.getDocumentPart("MQGate");
        }

        if (null == mqConfig) {
            ELTSystem.getLogFacility()
                     .info()
                     .write("MQGate was not initialized. Configuration was not provided.");
            return;
        }

        initialize(new XMLMqGateConfig(mqConfig), flushMqQueues);
    }

    public static final synchronized void initialize(IELTMqGateConfig mqConfig, boolean flushMqQueues)
            throws ELTEngineException {
        // Calling again while initialized does nothing, and the new configuration is ignored.
        if (!isInitialized()) {
            registerCommands(GlobalSystem.getCmdInterpreter());
            GlobalSystem.logForcedly("MQGate: " + describeMqApi());
            instance.gate = new ELTMqGate(mqConfig);
            instance.gate.initialize(flushMqQueues);

            FilteringExceptionWriter.install();

            // Set only after every step has succeeded, so a step that throws leaves the system
            // uninitialized and a later call runs all the steps again.
            initialized = true;
        }
    }

    public static final synchronized boolean isInitialized() {
        return initialized;
    }

    public static final synchronized void uninitialize() {
        if (isInitialized()) {
            // The gate object is kept after it is uninitialized.
            if (null != instance.gate) instance.gate.uninitialize();

            initialized = false;
        }
    }

    public static final ELTMqSystem getInstance() {
        return instance;
    }

    /**
     *
     * @return MQ gate configuration
     */
    public IELTMqGateConfig getConfig() {
        return gate.getConfig();
    }

    ELTMqGate getGate() {
        return gate;
    }

    //
    // Private implementation
    //
    private static final void registerCommands(CmdInterpreter interpreter) {
        if (!commandsRegistered) {
            // The group handler is registered in the interpreter first, and each command is then
            // registered in that handler.
            ELTMqCmdGroupHandler.getDefaultInstance().registerInInterpreter(GlobalSystem.getCmdInterpreter());

            new ELTMqCmdGateConfig().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());
            new ELTMqCmdCleanQueue().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());
            new ELTMqCmdListMessages().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());
            new ELTMqCmdPutTestMessage().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());
            new ELTMqCmdTraceLevel().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());
            new ELTMqCmdGateInit().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());
            new ELTMqCmdGateReinit().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());
            new ELTMqCmdGateUninit().registerInGroupHandler(ELTMqCmdGroupHandler.getDefaultInstance());

            commandsRegistered = true;
        }
    }

    private ELTMqSystem() {
    }

    private static final class FilteringExceptionWriter extends OutputStreamWriter {

        private static final int NEWLINE_CHAR = '\n';

        private static final String SUPPRESS_PROPERTY = "SuppressMQExceptionLogging";
        /**
         * The regex comes from the SuppressMQExceptionLogging system property, read once when the
         * class loads; filtering is enabled only when the value is not empty.
         */
        private static final String suppressionRegex = System.getProperty(SUPPRESS_PROPERTY, null);
        private static final boolean filteringEnabled = !UtilityFunctions.isEmpty(suppressionRegex);
        private static final Pattern suppressionPattern =
                filteringEnabled ? Pattern.compile(suppressionRegex) : null;
        private static FilteringExceptionWriter installedWriter;

        /**
         * Set when a string is dropped, so that a newline written right after it through
         * write(int) is dropped too.
         */
        private AtomicBoolean suppressNextNewline = new AtomicBoolean(false);

        private FilteringExceptionWriter(OutputStream os) {
            super(os);
        }

        @Override
        public void write(String str) throws IOException {
            if (str != null) {
                // matches() requires the whole string to match: the pattern .*timeout.* drops any
                // string containing "timeout", but the pattern timeout drops only a string that is
                // exactly "timeout".
                if (suppressionPattern.matcher(str).matches()) {
                    suppressNextNewline.set(true);
                    return;
                }
            }
            super.write(str);
        }

        @Override
        public void write(int c) throws IOException {
            // The flag is cleared by the next character whatever it is, so only a newline
            // immediately after a dropped string is removed.
            if (suppressNextNewline.get()) {
                suppressNextNewline.set(false);
                if (NEWLINE_CHAR == c) return;
            }
            super.write(c);
        }

        public static void install() {
            if (filteringEnabled) {
                OutputStreamWriter exceptionLog = MQException.log;
                // Wraps the current MQException.log writer. Comparing it with installedWriter
                // stops a repeated install from wrapping this filter inside itself.
                if (exceptionLog != null && exceptionLog != installedWriter) {
                    WriterOutputStream os = new WriterOutputStream(exceptionLog);
                    installedWriter = new FilteringExceptionWriter(os);
                    MQException.log = installedWriter;
                }
            }
        }
    }

    private static String describeMqApi() {
        final String MQ_ENVIRONMENT_CLASS_NAME = "com.ibm.mq.MQEnvironment";

        try {
            Class<?> envClass = Class.forName(MQ_ENVIRONMENT_CLASS_NAME);
            Package p = envClass.getPackage();

            // Tabs in the template are turned into four spaces, and %n writes the platform line
            // separator.
            return String.format(
                    ("IBM MQ API info:%n" +
                    "\tspec title: %s%n" +
                    "\tspec version: %s%n" +
                    "\timpl version: %s%n" +
                    "\tlocation: %s")
                    .replace("\t", "    "),
                    p.getSpecificationTitle().trim(),
                    p.getSpecificationVersion().trim(),
                    p.getImplementationVersion().trim(),
                    envClass.getProtectionDomain().getCodeSource().getLocation().getPath()
            );
        }
        catch (ClassNotFoundException e) {
            // Returned when the MQ classes are not on the classpath, so startup logging still
            // succeeds.
            return String.format("IBM MQ API info is not available (class '%s' was not found).", MQ_ENVIRONMENT_CLASS_NAME);
        }
    }

    public static void main(String[] args) {
        System.out.println(describeMqApi());
    }

}
