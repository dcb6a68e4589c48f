package com.zalrizo.util.log;

import com.zalrizo.util.UtilityFunctions;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * An implementation of {@link ILogFacility} and {@link ILogger} that internally uses Log4J.
 */
public class Log4JLogFacility implements ILogFacility {

    /**
     * Private logger for TMS usage
     */
    private static final org.apache.log4j.Logger tmsLogger = org.apache.log4j.Logger.getLogger("TMS");

    /**
     * Private debug level logger
     */
    private ILogger debugLogger = new Logger(Level.DEBUG, Integer.getInteger("LOG4J_DEBUG_OUTPUT_LEVEL", 1));

    /**
     * Private info level logger
     */
    private ILogger infoLogger = new Logger(Level.INFO, Integer.getInteger("LOG4J_INFO_OUTPUT_LEVEL", 1));

    /**
     * Private warning level logger
     */
    private ILogger warningLogger = new Logger(Level.WARN, Integer.getInteger("LOG4J_WARN_OUTPUT_LEVEL", 1));

    /**
     * Private error level logger
     */
    private ILogger errorLogger = new Logger(Level.ERROR, Integer.getInteger("LOG4J_ERROR_OUTPUT_LEVEL", 1));

    @Override
    public String getName() {
        return "Log4J";
    }

    /**
     * Returns a logger for writing debug messages.
     */
    public ILogger debug() {
        return debugLogger;
    }

    /**
     * Returns a logger for writing informational messages.
     */
    public ILogger info() {
        return infoLogger;
    }

    /**
     * Returns a logger for writing warning messages.
     */
    public ILogger warning() {
        return warningLogger;
    }

    /**
     * Returns a logger for writing error messages.
     */
    public ILogger error() {
        return errorLogger;
    }

    /**
     * Does nothing.
     */
    public void initializePublishers() {

    }

    /**
     * Does nothing.
     */
    public void flush() {

    }

    /**
     * Does nothing.
     */
    public void startGlobalUninitialize() {

    }

    /**
     * Shuts down the Log4J logger hierarchy. After this, no more logging will be possible
     */
    public void uninitialize() {
        // This shuts down the whole Log4J hierarchy that the TMS logger belongs to, not just this
        // facility's loggers.
        tmsLogger.getHierarchy().shutdown();
    }

    /**
     * A private implementation of {@link ILogger} that internally delegates to Log4J instead.
     */
    private static class Logger implements ILogger {

        private Priority priority;
        /**
         * The filter runs the opposite way from BasicLogger: a message passes when level >=
         * outputLevel, so a higher outputLevel lets fewer messages through.
         */
        private int outputLevel = 1;
        private boolean enabled = true;

        /**
         * The constructor does not clamp, so a system property can set a threshold that
         * setOutputLevel would not accept.
         */
        private Logger(Priority priority, int outputLevel) {
            this.priority = priority;
            this.outputLevel = outputLevel;
        }

        /**
         * Clamped to 0..2 in the same way as BasicLogger.setOutputLevel.
         */
        public void setOutputLevel(int newLevel) {
            if (newLevel < 0) {
                newLevel = 0;
            } else if (newLevel > 2) {
                newLevel = 2;
            }
            this.outputLevel = newLevel;
        }

        public int getOutputLevel() {
            return outputLevel;
        }

        public void setEnabled(boolean newEnabled) {
            this.enabled = newEnabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void write(Object topic, int level, Object data, boolean alsoOutputToStandardOutput) {
            // Log4J handles output as is.
            write(topic, level, data);
        }

        public void write(Object topic, Object data, boolean alsoOutputToStandardOutput) {
            // Log4J handles output as is.
            write(topic, data);
        }

        /**
         * The level check comes first and the enabled check after, inside the two-argument write.
         */
        public void write(Object topic, int level, Object messageObject) {
            if (level >= outputLevel) {
                write(topic, messageObject);
            }
        }

        public void write(Object topic, Object messageObject) {
            if (enabled) {
                if (messageObject instanceof Throwable) {
                    tmsLogger.log(priority, topic, (Throwable) messageObject);
                } else {
                    // The topic is put directly in front with no separator; a null topic adds
                    // nothing.
                    tmsLogger.log(priority, (topic != null ? topic.toString() : "") + messageObject);
                }
            }
        }

        public void write(int level, Object data, boolean alsoOutputToStandardOutput) {
            // Log4J handles output as is.
            write(level, data);
        }

        public void write(Object data, boolean alsoOutputToStandardOutput) {
            // Log4J handles output as is.
            write(data);
        }

        public void write(int level, Object data) {
            if (level >= outputLevel) {
                write(data);
            }
        }

        public void write(Object data) {
            // The timestamp is never used, and Log4J stamps the event itself.
            write(data, 0L);
        }

        public void write(Object data, long timeStamp) {
            if (enabled) {
                if (data instanceof Throwable) {
                    tmsLogger.log(priority, null, (Throwable) data);
                } else if (data instanceof Object[]) {
                    // Wrapped so the array is turned into text only when Log4J renders it, not
                    // when a message is dropped.
                    tmsLogger.log(priority, new ArrayMessage((Object[]) data));
                } else {
                    tmsLogger.log(priority, data);
                }
            }
        }

        public void write(Object topic, int level, String pattern, Object[] arguments, boolean alsoOutputToStandardOutput) {
            if (level >= outputLevel) {
                write(topic, pattern, arguments);
            }
        }

        public void write(Object topic, String pattern, Object[] arguments, boolean alsoOutputToStandardOutput) {
            write(topic, pattern, arguments);
        }

        public void write(Object topic, int level, String pattern, Object[] arguments) {
            if (level >= outputLevel) {
                write(topic, pattern, arguments);
            }
        }

        public void write(Object topic, String pattern, Object[] arguments) {
            if (enabled) {
                // Formatting is put off until Log4J calls toString, so a message filtered by Log4J
                // never runs MessageFormat.
                tmsLogger.log(priority, new FormattedMessage(topic, pattern, arguments));
            }
        }

        public void write(int level, String pattern, Object[] arguments, boolean alsoOutputToStandardOutput) {
            // Log4J handles output as is.
            if (level >= outputLevel) {
                write(pattern, arguments);
            }
        }

        public void write(String pattern, Object[] arguments, boolean alsoOutputToStandardOutput) {
            // Log4J handles output as is.
            write(pattern, arguments);

        }

        public void write(String pattern, Object[] arguments) {
            if (enabled) {
                tmsLogger.log(priority, new FormattedMessage(null, pattern, arguments));
            }
        }

        public void write(int level, String pattern, Object[] arguments) {
            if (level >= outputLevel) {
                write(pattern, arguments);
            }
        }

        /**
         * The standard output and standard error flags are ignored; output goes wherever Log4J
         * sends it.
         */
        public void writeAdv(Object topic, int level, Object messageObject, boolean alsoOutputToStandardOutput, boolean alsoOutputToStandardError) {
            if (level >= outputLevel) {
                write(topic, messageObject);
            }
        }

        public void writeAdv(Object topic, int level, String pattern, Object[] arguments, boolean alsoOutputToStandardOutput, boolean alsoOutputToStandardError) {
            if (level >= outputLevel) {
                write(topic, pattern, arguments);
            }
        }

        public void flush() {
        }

        /**
         * Private class for writing an array of arbitrary objects, rendered via {@link UtilityFunctions#objectArrayToString}.
         */
        private static class ArrayMessage {

            private final Object[] elements;


            /**
             * Creates a new array message with the given component elements.
             *
             * @param elements the objects to write out
             */
            public ArrayMessage(Object[] elements) {
                this.elements = elements;
            }

            /**
             * Returns the formatted version of this message.
             *
             * @return the formatted version of this message.
             */
            @Override
            public String toString() {
                // Empty strings are passed as the second and third arguments.
                return UtilityFunctions.objectArrayToString(elements, "", "");
            }
        }

        /**
         * Private class for writing a topic-prefixed and formatted message with the given arguments.
         */
        private static class FormattedMessage {

            private final Object prefix;
            private final String pattern;
            private final Object[] arguments;

            /**
             * Creates a new formatted message with the given prefix, pattern and arguments.
             *
             * @param prefix the topic put in front of the message, may be null
             * @param pattern the {@link MessageFormat} pattern
             * @param arguments the arguments for the pattern
             */
            public FormattedMessage(Object prefix, String pattern, Object[] arguments) {
                this.prefix = prefix;
                this.pattern = pattern;
                this.arguments = arguments;
            }

            /**
             * Returns the formatted version of this message.
             *
             * @return the formatted version of this message.
             */
            @Override
            public String toString() {
                String formattedMessage = MessageFormat.format(pattern, arguments);
                // The topic is put directly in front with no separator, matching the plain
                // two-argument write.
                return (prefix != null ? prefix.toString() : "") + formattedMessage;
            }
        }
    }
}
