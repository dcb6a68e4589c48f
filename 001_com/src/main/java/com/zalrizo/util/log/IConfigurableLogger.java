package com.zalrizo.util.log;

import com.zalrizo.util.log.console.ConsoleForegroundColor;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;

import javax.jms.TopicSession;

/**
 * Logger whose destination and line layout are set up after construction.
 */
public interface IConfigurableLogger extends ILogger {
    /**
     * Colours used for the error and warning loggers when colours are on and the configuration
     * names none.
     */
    public static final ConsoleForegroundColor DEFAULT_ERROR_COLOR = ConsoleForegroundColor.LIGHT_RED;
    public static final ConsoleForegroundColor DEFAULT_WARNING_COLOR = ConsoleForegroundColor.LIGHT_YELLOW;

    /**
     * Sends output to the named file. A file that cannot be opened is reported as an IOException.
     */
    public void initialize(String fileName) throws IOException;

    public void initialize(PrintStream out);

    /**
     * loggerName is the element name, such as "ErrorLogger", that the data was read from.
     */
    public void configure(XMLData data, String loggerName);

    public void setPrefix(String prefix);

    public void setQueuedOutputEnabled(boolean enabled);

    public void setAlsoToStandardOutput(boolean enabled);

    public void setAlsoToStandardError(boolean enabled);

    public void setTimeStampEnabled(boolean enabled);

    public void setTimeStampFormat(DateFormat format);

    public void setThreadInfoEnabled(boolean enabled);

    /**
     * ConfiguredLogFacility passes the facility name and the logger element name, e.g. { "Main",
     * "WarningLogger" }.
     */
    public void setTopicArguments(Object[] args);

    /**
     * ConfiguredLogFacility passes the process's default topic session.
     */
    public void initializePublishers(TopicSession session);

    /**
     * ConfiguredLogFacility calls this at shutdown only when suppressLoggingAtShutdown is set.
     */
    public void suppressLogging();
}
