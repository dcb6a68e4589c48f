/*
 * Writes formatted log lines to a file or PrintStream, and can also echo them to standard output
 * or error in console colors and publish each line as a JMS LoggerEvent. The write overloads
 * filter by the enabled flag and output level, then writeForcedly either formats and prints at
 * once or, when queued output is on, packs the message into an OutputEvent posted to one static
 * event queue whose thread later calls println. The queue, the file writers keyed by file name,
 * the overflow watermarks and the diagnose-ignore depth are static and shared by all Logger
 * instances. initialize must run before configure or any write, since both use writer_. File
 * writers roll over by size, on a daily timer or at start by renaming the file with a date suffix.
 */
package com.zalrizo.util.log;

import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.util.ArrayQueue;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.Event;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.State;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.log.console.ConsoleFactory;
import com.zalrizo.util.log.console.ConsoleForegroundColor;
import com.zalrizo.util.log.console.IConsole;
import com.zalrizo.util.log.esevent.LoggerEvent;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class Logger implements IConfigurableLogger {
    /**
     * Pattern of the default timestamp: abbreviated month, day, time with milliseconds and zone
     * offset.
     */
    public static final String DEFAULT_TIME_STAMP_FORMAT = "MMM d HH:mm:ss.SSS Z";
    /**
     * Shared by every logger that has no format of its own; SimpleDateFormat is not thread-safe,
     * so formatTimestamp and OutputEvent.getTimestamp lock on the format instance.
     */
    private static final DateFormat defaultDateFormat = new SimpleDateFormat(DEFAULT_TIME_STAMP_FORMAT);

    /**
     * Read once at class load from a system property; when it is true, configure forces both
     * standard output and standard error echoing off.
     */
    private static final boolean consoleOutputDisabled = Boolean.getBoolean("disableConsoleOutput");
    /**
     * When set, openFile skips the SystemUtilities.createFileAt call before opening the log file.
     */
    private static final boolean logFileTimeAdjustmentDisabled = Boolean.getBoolean("disableLogFileTimeAdjustment");
    /**
     * Name of a system property; a value of "true" in any case turns colors off in configure even
     * when useColors is set.
     */
    public static final String DISABLE_COLORS = "Logger.DisableColors";

    /**
     * Bit values kept in state_; they are distinct powers of two, so each flag can be switched on
     * its own.
     */
    private static final int TIMESTAMP_FLAG = 1;
    private static final int THREAD_INFO_FLAG = 2;
    private static final int QUEUED_OUTPUT_FLAG = 4;
    private static final int STDOUT_FLAG = 8;
    private static final int STDERR_FLAG = 16;

    /**
     * setOutputLevel clamps levels to 0..2, and a message of level L passes when outputLevel_ >=
     * L.
     */
    private static final int LEVEL_NONE = 0;
    private static final int LEVEL_NORMAL = 1;

    private static final String THREAD_ID_SEPARATOR = "#";

    /**
     * Suffix added to a file name on rollover, taken from the Logger.RollingSuffix property; with
     * the default pattern app.log becomes app.log plus a dot and the eight-digit year, month and
     * day.
     */
    private static final SimpleDateFormat rollingSuffixFormat = new SimpleDateFormat(System.getProperty("Logger.RollingSuffix", ".yyyyMMdd"));

    /**
     * Single dispatcher queue shared by all loggers; it stays null until the first logger enables
     * queued output.
     */
    private static EventQueue<Event> eventQueue;
    /**
     * Number of loggers that have queued output enabled; the queue is stopped and dropped when
     * this falls back to 0.
     */
    private static int queueUsers = 0;
    /**
     * Maps each file name to one writer, so loggers given the same file share a writer and its
     * byte count; RolloutLogsEvent walks this map.
     */
    private static final Map<String, RolloutWriterAdapter> writersByName = new HashMap<>();
    /**
     * Read by NotificationQueue; overflow handling starts only when both watermarks are above 0.
     */
    private static int lowWatermark;
    private static int hiWatermark;
    /**
     * Substring to watch for; the first written String that contains it gets the current call
     * stack appended, and the filter is then cleared.
     */
    private static final ObjectHolder<String> dumpCallStackFilter = new ObjectHolder<>();
    /**
     * Per-thread cache of the "name#hexid" text, so the string is not rebuilt on every message.
     */
    private static final ThreadLocal<ThreadName> threadNames = new ThreadLocalThreadName();
    /**
     * Nesting depth of diagnose-ignore blocks; it changes only in the begin/end event dispatch,
     * under the Logger.class lock.
     */
    private static int diagnoseIgnoreDepth = 0;

    protected String prefix_;
    protected boolean enabled_;
    protected RolloutWriterAdapter writer_;
    protected int outputLevel_ = LEVEL_NORMAL;
    /**
     * Used to build the topic name, and elements 0 and 1 are cast to String for each published
     * LoggerEvent, so the array needs at least two String entries.
     */
    protected Object[] topicArgs_;
    protected State state_ = new State();

    private DateFormat timeStampFormat = defaultDateFormat;
    private TimeLapseMode timeLapseMode = TimeLapseMode.none;

    protected boolean usingSystemOut_;
    protected boolean usingSystemErr_;

    /**
     * At the default 0, any Throwable is printed with its full stack trace. It also lets a
     * Throwable pass writeAdv's filter on a disabled logger when outputLevel_ reaches it.
     */
    protected int levelForExceptionStackTrace_ = LEVEL_NONE;

    protected TopicPublisher publisher_;
    protected TopicSession session_;

    /**
     * Decides whether println publishes the LoggerEvent itself or wraps it in an ObjectMessage
     * first.
     */
    protected boolean isSessionES_;

    /**
     * Shared by all loggers and created lazily by the first configure that enables colors.
     */
    private static IConsole console;
    private boolean colorsEnabled;
    private ConsoleForegroundColor foregroundColor;

    /**
     * Starts enabled at level 1, with timestamps and thread info on and both echoes off; queued
     * output stays off until configure or setQueuedOutputEnabled turns it on.
     */
    public Logger() {
        enabled_ = true;
        setTimeStampEnabled(true);
        setThreadInfoEnabled(true);
        setAlsoToStandardOutput(false);
        setAlsoToStandardError(false);
    }

    @Override
    public void initialize(String fileName) throws IOException {
        // Reuses the writer already registered for this file name, so every logger on one file
        // appends through the same adapter; an IOException from opening a new file leaves writer_
        // null.
        writer_ = writersByName.get(fileName);
        if (writer_ == null) {
            writer_ = new RolloutWriterAdapter(fileName);
            writersByName.put(fileName, writer_);
        }
    }

    @Override
    public void initialize(PrintStream out) {
        // Compares by reference; these flags stop println from echoing a line again to the stream
        // the writer already targets.
        usingSystemOut_ = out == System.out;
        usingSystemErr_ = out == System.err;
        writer_ = new RolloutWriterAdapter(out);
    }

    @Override
    protected void finalize() throws Throwable {
    }

    @Override
    public void configure(XMLData data, String loggerName) {
        // Enabled first so that writer_.initialize, which can post a rollout event, and the
        // closing write below both find a running queue.
        setQueuedOutputEnabled(true);
        setPrefix(data.getAttributeStringValue("prefix", null));
        setEnabled(data.getAttributeBooleanValue("enabled", true));
        // Echoing to the console also needs the disableConsoleOutput property to be unset.
        setAlsoToStandardOutput(data.getAttributeBooleanValue("alsoToStandardOutput", false) && !consoleOutputDisabled);
        setAlsoToStandardError(data.getAttributeBooleanValue("alsoToStandardError", false) && !consoleOutputDisabled);
        setOutputLevel(data.getAttributeIntValue("outputLevel", LEVEL_NORMAL));
        // The default here is false, unlike the constructor, so a configured logger prints
        // timestamps only when the attribute asks for them.
        setTimeStampEnabled(data.getAttributeBooleanValue("timeStampEnabled", false));
        // newDateFormat returns null only for a null pattern, and a default pattern is always
        // given here, so a zone ID is applied to the configured or default pattern.
        setTimeStampFormat(newDateFormat(data.getAttributeStringValue("timeStampFormat", DEFAULT_TIME_STAMP_FORMAT), data.getAttributeStringValue("timeStampTimeZone", null)));
        applyTimeLapseMode(data.getAttributeStringValue("timeLapse", null));
        setThreadInfoEnabled(data.getAttributeBooleanValue("threadInfoEnabled", false));

        colorsEnabled = false;
        // Colors are honored only when RunningProfile.isCodeChecked() is true, and the
        // DISABLE_COLORS property can still turn them off afterwards.
        if (RunningProfile.isCodeChecked()) {
            colorsEnabled = data.getAttributeBooleanValue("useColors", false);
        }
        String colorsDisabled = System.getProperty(DISABLE_COLORS, null);
        if (colorsDisabled != null && colorsDisabled.equalsIgnoreCase("true")) {
            colorsEnabled = false;
        }
        if (colorsEnabled) {
            if (console == null) {
                console = ConsoleFactory.getConsole();
            }
            try {
                String foregroundColorName = data.getAttributeStringValue("foregroundColor", null);
                // With no foregroundColor attribute, only the loggers named ErrorLogger and
                // WarningLogger get a default color; the check below turns colors off when no
                // color is set.
                if (foregroundColorName == null) {
                    if (loggerName.equals("ErrorLogger")) {
                        foregroundColor = DEFAULT_ERROR_COLOR;
                    } else if (loggerName.equals("WarningLogger")) {
                        foregroundColor = DEFAULT_WARNING_COLOR;
                    }
                } else {
                    // Looks the name up as a static field of ConsoleForegroundColor; an unknown
                    // name throws, and the stack trace is printed instead of being passed on.
                    foregroundColor = (ConsoleForegroundColor) ReflectionUtils.getField(ConsoleForegroundColor.class, foregroundColorName).get(null);
                }
            } catch (Exception fex) {
                fex.printStackTrace();
            }
            if (foregroundColor == null) {
                colorsEnabled = false;
            }
        }

        // Reads the rolling settings; for a file writer this has effect only the first time, even
        // when several loggers share the file.
        writer_.initialize(data);

        // Goes through the normal level filter, so a disabled logger or one at level 0 does not
        // record this line.
        write(loggerName + " time lapse mode: " + timeLapseMode + ", initial time (ns): " + GlobalSystem.getInitializationNanos());
    }

    /**
     * Matches the exact enum names none, micros and nanos, case-sensitive; an unknown name is
     * ignored and the current mode stays.
     */
    private void applyTimeLapseMode(String attributeStringValue) {
        if (attributeStringValue == null) {
            return;
        }

        try {
            timeLapseMode = TimeLapseMode.valueOf(attributeStringValue);
        } catch (IllegalArgumentException exc) {
            // Ignore
        }
    }

    /**
     * Returns null for a null pattern. Otherwise the zone is the local one from GlobalSystem
     * unless an ID is given, and TimeZone.getTimeZone falls back to GMT for IDs it does not know.
     */
    protected static DateFormat newDateFormat(String format, String timeZoneID) {
        SimpleDateFormat df;

        df = null;
        if (format != null) {
            df = new SimpleDateFormat(format);
            TimeZone tz = GlobalSystem.getLocalTimeZone();
            if (timeZoneID != null) {
                tz = TimeZone.getTimeZone(timeZoneID);
            }
            df.getCalendar().setTimeZone(tz);
        }

        return df;
    }

    @Override
    public synchronized void setPrefix(String prefix) {
        prefix_ = prefix;
    }

    @Override
    public synchronized void setOutputLevel(int level) {
        if (level < LEVEL_NONE) {
            level = LEVEL_NONE;
        } else if (level > LEVEL_NORMAL + 1) {
            level = LEVEL_NORMAL + 1;
        }

        outputLevel_ = level;
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        enabled_ = enabled;
    }

    @Override
    public synchronized void setQueuedOutputEnabled(boolean enabled) {
        // Acts only on a real change, so each logger adds at most one count to queueUsers and
        // removes at most the one it added.
        if (state_.isStateActive(QUEUED_OUTPUT_FLAG) == enabled) {
            return;
        }

        state_.changeState(QUEUED_OUTPUT_FLAG, enabled);
        updateOutputQueue(enabled);
    }

    @Override
    public synchronized void setAlsoToStandardOutput(boolean enabled) {
        state_.changeState(STDOUT_FLAG, enabled);
    }

    @Override
    public synchronized void setAlsoToStandardError(boolean enabled) {
        state_.changeState(STDERR_FLAG, enabled);
    }

    @Override
    public synchronized void setTimeStampEnabled(boolean enabled) {
        state_.changeState(TIMESTAMP_FLAG, enabled);
    }

    @Override
    public synchronized void setTimeStampFormat(DateFormat format) {
        if (format == null) {
            timeStampFormat = defaultDateFormat;
        } else {
            timeStampFormat = format;
        }
    }

    @Override
    public synchronized void setThreadInfoEnabled(boolean enabled) {
        state_.changeState(THREAD_INFO_FLAG, enabled);
    }

    @Override
    public void setTopicArguments(Object[] args) {
        topicArgs_ = args;
    }

    @Override
    public void initializePublishers(TopicSession session) {
        // The topic name comes from the "logFacility" destination name builder applied to
        // topicArgs_; on a JMSException publisher_ stays null and println publishes nothing.
        if (null != topicArgs_ && null != session) {
            session_ = session;
            isSessionES_ = session instanceof ESSession;
            try {
                publisher_ = session.createPublisher(session.createTopic(JMSSystem.getDestinationNameBuilderManager()
                        .getDestinationNameBuilder("logFacility").buildDestinationName(topicArgs_)));
            } catch (JMSException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * With a running queue the watermarks go in as a SetupEvent, which NotificationQueue applies
     * on insertion and also uses to re-check its overflow state; without a queue they are stored
     * directly.
     */
    public static synchronized void setQueueWatermarks(int low, int hi) {
        if (eventQueue != null) {
            eventQueue.postEvent(new SetupEvent(Logger.class, low, hi));
        } else {
            applyWatermarks(low, hi);
        }
    }

    @Override
    public void suppressLogging() {
        setEnabled(false);
        levelForExceptionStackTrace_ = Integer.MAX_VALUE;
    }

    private static void applyWatermarks(int low, int hi) {
        lowWatermark = low;
        hiWatermark = hi;
    }

    /**
     * Needs a running queue, since eventQueue is not null-checked. The rollover then runs on the
     * queue thread for every registered file; remove=true deletes the files instead of renaming
     * them.
     */
    public static void postRolloutLogs(boolean remove) {
        eventQueue.postEvent(new RolloutLogsEvent(Logger.class, remove));
    }

    /**
     * Targets only the writer registered under this file name; it is used from
     * RolloutWriterAdapter.initialize.
     */
    private static void postRolloutLogsFor(String writerName) {
        eventQueue.postEvent(new RolloutLogsEvent(Logger.class, writerName));
    }

    /**
     * Only the outermost begin/end pair writes its marker to the debug logger's writer; nested
     * pairs are counted but print nothing.
     */
    public static void beginDiagnoseIgnoreBlock() {
        eventQueue.postEvent(new BeginDiagnoseIgnoreEvent());
    }

    public static void endDiagnoseIgnoreBlock() {
        eventQueue.postEvent(new EndDiagnoseIgnoreEvent());
    }

    public static void setDumpCallStackFilter(String filter) {
        // Locks the same holder that writeForcedly checks, so a filter is matched and cleared at
        // most once.
        synchronized (dumpCallStackFilter) {
            dumpCallStackFilter.setObject(filter);
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled_;
    }

    @Override
    public final int getOutputLevel() {
        // -1 when disabled, so no level check of 0 or more passes.
        if (!enabled_) {
            return -1;
        }

        return outputLevel_;
    }

    private boolean isStateFlagActive(int bitValue) {
        return state_.isStateActive(bitValue);
    }

    @Override
    public final synchronized void writeAdv(Object source, int level, Object data, boolean alsoToStandardOutput, boolean isForcedlyQueued) {
        // Passes when the logger is enabled, level <= outputLevel_ and data is non-null. A
        // Throwable also passes, even on a disabled logger, when outputLevel_ >=
        // levelForExceptionStackTrace_: with the defaults, a disabled logger at level 1 still
        // records exceptions.
        if (!((enabled_ && (outputLevel_ >= level) && data != null) || data instanceof Throwable && outputLevel_ >= levelForExceptionStackTrace_)) {
            return;
        }

        // The timestamp is taken here on the calling thread, so queued lines carry the time of the
        // call, not of dispatch.
        writeForcedly(source, data, alsoToStandardOutput, isForcedlyQueued, System.currentTimeMillis());
    }

    public final synchronized void writeForcedly(Object data) {
        // Skips the enabled and level filters completely.
        writeForcedly(null, data, state_.isStateActive(STDOUT_FLAG), false, System.currentTimeMillis());
    }

    public final synchronized void writeForcedly(Object source, Object data, boolean alsoToStandardOutput, boolean isForcedlyQueued, long timeStampMillis) {
        synchronized (dumpCallStackFilter) {
            // One-shot match: once a String containing the filter text is written, the stack is
            // appended and the filter is cleared.
            if (!dumpCallStackFilter.isNull() && data instanceof String && ((String) data).contains(dumpCallStackFilter.getObject())) {
                data = data + "\nCall stack dumped by filter \"" + dumpCallStackFilter.getObject() + "\":\n" + SystemUtilities.getCurrentThreadStack();
                dumpCallStackFilter.setObject(null);
            }
        }

        // Elapsed nanoseconds since GlobalSystem initialization, measured before queuing so queue
        // delay does not add to it.
        final long timeLapseNanos = System.nanoTime() - GlobalSystem.getInitializationNanos();
        if (state_.isStateActive(QUEUED_OUTPUT_FLAG)) {
            // The queue's own thread writes directly instead of posting an event that it would
            // then have to process itself.
            if (Thread.currentThread() == eventQueue.getThread()) {
                boolean flush = true;
                println(source, data, isStateFlagActive(TIMESTAMP_FLAG) ? formatTimestamp(timeStampMillis) : null, formatTimeLapse(timeLapseNanos),
                        isStateFlagActive(THREAD_INFO_FLAG) ? currentThreadNameWithId() : null, flush, isStateFlagActive(STDERR_FLAG));
            } else {
                // Unless forcedly queued, source and data become strings on the caller thread, so
                // the event holds their state at call time. A forcedly queued
                // ParamsForMessageFormat is instead formatted later on the queue thread.
                if (!isForcedlyQueued) {
                    source = safeToString(source);

                    StringBuilder sb = new StringBuilder();
                    appendMessage(sb, data);
                    data = sb.toString();
                }
                // Event id 0 means println. The format object goes with the event and the
                // timestamp is formatted at dispatch; the thread name is taken now, because later
                // it would name the queue thread.
                eventQueue
                        .postEvent(new OutputEvent(this, 0, source, data, isStateFlagActive(TIMESTAMP_FLAG) ? timeStampFormat : null, timeStampMillis, timeLapseMode, timeLapseNanos, isStateFlagActive(THREAD_INFO_FLAG) ? currentThreadNameWithId() : null, alsoToStandardOutput, isStateFlagActive(STDERR_FLAG)));
            }
        } else {
            // Without queuing, the whole line is built and written on the calling thread while it
            // holds this logger's lock.
            println(source, data, isStateFlagActive(TIMESTAMP_FLAG) ? formatTimestamp(timeStampMillis) : null, formatTimeLapse(timeLapseNanos), isStateFlagActive(THREAD_INFO_FLAG) ? currentThreadNameWithId() : null,
                    alsoToStandardOutput, isStateFlagActive(STDERR_FLAG));
        }
    }

    @Override
    public final void writeAdv(Object source, int level, String fmtStr, Object[] args, boolean alsoToStandardOutput, boolean isForcedlyQueued) {
        // Forced queuing wraps the pattern so MessageFormat runs on the queue thread; otherwise
        // the text is formatted here, before the level filter is applied.
        if (isForcedlyQueued) {
            writeAdv(source, level, new ParamsForMessageFormat(fmtStr, args), alsoToStandardOutput, true);
        } else {
            writeAdv(source, level, MessageFormat.format(fmtStr, args), alsoToStandardOutput, false);
        }
    }

    @Override
    public final synchronized void write(Object source, int level, Object data, boolean alsoToStandardOutput) {
        writeAdv(source, level, data, alsoToStandardOutput, false);
    }

    @Override
    public final void write(Object source, Object data, boolean alsoToStandardOutput) {
        write(source, LEVEL_NORMAL, data, alsoToStandardOutput);
    }

    @Override
    public final void write(Object source, int level, Object data) {
        write(source, level, data, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public final void write(Object source, Object data) {
        write(source, LEVEL_NORMAL, data, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public final void write(int level, Object data, boolean alsoToStandardOutput) {
        write(null, level, data, alsoToStandardOutput);
    }

    @Override
    public final void write(Object data, boolean alsoToStandardOutput) {
        write(null, LEVEL_NORMAL, data, alsoToStandardOutput);
    }

    @Override
    public final void write(int level, Object data) {
        write(null, level, data, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public final void write(Object data) {
        write(null, LEVEL_NORMAL, data, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public final synchronized void write(Object data, long timeStampMillis) {
        // Same filter as writeAdv at the normal level, but it keeps the caller-supplied timestamp
        // instead of the current time.
        if (!((enabled_ && (outputLevel_ >= LEVEL_NORMAL) && data != null) || data instanceof Throwable && outputLevel_ >= levelForExceptionStackTrace_)) {
            return;
        }

        writeForcedly(null, data, state_.isStateActive(STDOUT_FLAG), false, timeStampMillis);
    }

    @Override
    public final void write(Object source, int level, String format, Object[] args, boolean alsoToStandardOutput) {
        writeAdv(source, level, format, args, alsoToStandardOutput, false);
    }

    @Override
    public final void write(Object source, String format, Object[] args, boolean alsoToStandardOutput) {
        write(source, LEVEL_NORMAL, format, args, alsoToStandardOutput);
    }

    @Override
    public final void write(Object source, int level, String format, Object[] args) {
        write(source, level, format, args, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public final void write(Object source, String format, Object[] args) {
        write(source, LEVEL_NORMAL, format, args, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public final void write(int level, String format, Object[] args, boolean alsoToStandardOutput) {
        write(null, level, format, args, alsoToStandardOutput);
    }

    @Override
    public final void write(String format, Object[] args, boolean alsoToStandardOutput) {
        write(null, LEVEL_NORMAL, format, args, alsoToStandardOutput);
    }

    public void write(String msg, Object arg) {
        // Wraps the single argument into a one-element array for the MessageFormat overload.
        write(msg, new Object[] { arg });
    }

    @Override
    public final void write(String format, Object[] args) {
        write(null, LEVEL_NORMAL, format, args, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public final void write(int level, String format, Object[] args) {
        write(null, level, format, args, state_.isStateActive(STDOUT_FLAG));
    }

    @Override
    public void flush() {
        // Returns at once when there is no queue; otherwise it loops until the queue reports
        // empty, and each wait ends only when the eventQueue monitor is notified.
        while (eventQueue != null && !eventQueue.isEmpty()) {
            synchronized (eventQueue) {
                try {
                    eventQueue.wait();
                } catch (InterruptedException e) {
                    // An interrupt is logged to the error logger and waiting goes on.
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
        }
    }

    /*************************************************************************
     * Consolidated utility functions
     *************************************************************************/
    protected final void print(Object obj) {
        // Writes raw text with no prefix, timestamp or line end; OutputEvent id 1 uses it for the
        // diagnose markers.
        writer_.print(obj.toString());
    }

    /**
     * Builds the line in the order prefix, [timestamp], [time lapse], [process::thread], "source:
     * ", message, for example "[<time>] [<pid>::main#1] MyService: started", skipping each part
     * that is null.
     */
    protected void println(Object source, Object data, String timestamp, String timeLapse, String threadInfo, boolean alsoToStandardOutput, boolean alsoToStandardError) {
        String msgText;
        StringBuilder sb;
        String sourceRepresentation;

        sb = new StringBuilder();

        if (prefix_ != null) {
            sb.append(prefix_);
        }

        if (timestamp != null) {
            sb.append('[').append(timestamp).append("] ");
        }

        if (timeLapse != null) {
            sb.append('[').append(timeLapse).append("] ");
        }

        if (threadInfo != null) {
            sb.append('[').append(GlobalSystem.getProcessHandle()).append("::").append(threadInfo).append("] ");
        }

        sourceRepresentation = safeToString(source);
        if (sourceRepresentation != null) {
            sb.append(sourceRepresentation).append(": ");
        }

        appendMessage(sb, data);

        msgText = sb.toString();
        writer_.println(msgText);
        // Flushed after every line, so file output is not held in the buffer between messages.
        writer_.flush();

        // Not echoed when the writer already targets System.out. When colors are on, the color is
        // set before the line and reset after it.
        if (alsoToStandardOutput && !usingSystemOut_) {
            if (colorsEnabled) {
                console.setForegroundColor(foregroundColor);
            }
            System.out.println(msgText);
            System.out.flush();
            if (colorsEnabled) {
                console.resetColors();
            }
        }

        if (alsoToStandardError && !usingSystemErr_) {
            if (colorsEnabled) {
                console.setForegroundColor(foregroundColor);
            }
            System.err.println(msgText);
            System.err.flush();
            if (colorsEnabled) {
                console.resetColors();
            }
        }

        // Set only when initializePublishers succeeded; a JMS failure is printed and the line is
        // still kept in the file.
        if (null != publisher_) {
            try {
                LoggerEvent loggerEvent = new LoggerEvent(msgText, (String) topicArgs_[0], (String) topicArgs_[1]);
                if (isSessionES_) {
                    publisher_.publish(loggerEvent);
                } else {
                    ObjectMessage objMsg = session_.createObjectMessage(loggerEvent);
                    publisher_.publish(objMsg);
                }
            } catch (JMSException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Gives null for null, and also when toString throws a NullPointerException, so the source
     * part is left out; other exceptions from toString propagate.
     */
    private static String safeToString(Object obj) {
        String sourceRepresentation;

        sourceRepresentation = null;
        if (obj != null) {
            try {
                sourceRepresentation = obj.toString();
            } catch (NullPointerException exc) {
                // Ignore
            }
        }

        return sourceRepresentation;
    }

    /**
     * Flattens nested arrays recursively with no separator, so {"a", 1, {"b"}} gives "a1b"; a
     * nested null is appended as "null".
     */
    private void appendMessage(StringBuilder sb, Object data) {
        if (data instanceof Object[]) {
            for (Object nestedObj : (Object[]) data) {
                appendMessage(sb, nestedObj);
            }
        } else if (data instanceof Throwable) {
            sb.append(exceptionToString((Throwable) data));
        } else if (data instanceof ParamsForMessageFormat) {
            ParamsForMessageFormat pfmf = (ParamsForMessageFormat) data;
            sb.append(MessageFormat.format(pfmf.formatStr, pfmf.params));
        } else {
            sb.append(data);
        }
    }

    /**
     * Prints the full stack trace when outputLevel_ >= levelForExceptionStackTrace_, with
     * SQLException going through DataUtils, and otherwise only the exception's toString line.
     */
    protected final String exceptionToString(Throwable e) {
        StringWriter sw = new StringWriter();

        PrintWriter pw = new PrintWriter(sw);

        if (outputLevel_ >= levelForExceptionStackTrace_) {
            if (e instanceof SQLException) {
                DataUtils.printStackTrace((SQLException) e, pw);
            } else {
                e.printStackTrace(pw);
            }
        } else {
            pw.println(e);
        }
        pw.flush();

        return sw.toString();
    }

    /**
     * Reference-counts queue users under the Logger.class lock. The first user creates and starts
     * a daemon dispatcher thread, which does not keep the JVM alive; disabling at a count of 0
     * does nothing, and the last user stops it.
     */
    private static synchronized void updateOutputQueue(boolean enabled) {
        if (enabled && null == eventQueue) {
            OutputEventDispatcher dispatcher = new OutputEventDispatcher();
            eventQueue = new EventQueue<>(dispatcher, "Logger Output", new NotificationQueue());
            eventQueue.setDaemon(true);
            eventQueue.startDispatching();
        }

        if (enabled) {
            ++queueUsers;
        } else if (queueUsers > 0) {
            --queueUsers;
            if (0 == queueUsers && null != eventQueue) {
                eventQueue.stopDispatching();
                eventQueue = null;
            }
        }
    }

    private String formatTimestamp(long millis) {
        // Locks the format because the default instance is shared between loggers.
        synchronized (timeStampFormat) {
            return timeStampFormat.format(new Date(millis));
        }
    }

    private String formatTimeLapse(long nanos) {
        // Returns null for the none mode, so println leaves out the time-lapse field.
        synchronized (timeLapseMode) {
            return timeLapseMode.format(nanos);
        }
    }

    private static String currentThreadNameWithId() {
        return threadNames.get().getThreadNameWithId(Thread.currentThread());
    }

    public static Thread getEventQueueThread() {
        // Null when no queue is running.
        return eventQueue == null ? null : eventQueue.getThread();
    }

    /*************************************************************************
     * Inner classes
     *************************************************************************/
    private static class RolloutWriterAdapter {
        /**
         * Used to add the line separator's length to the count on each println; the counts are in
         * characters, not encoded bytes.
         */
        private static int lineSeparatorLength = System.getProperty("line.separator").length();

        private PrintWriter writer;
        /**
         * Starts from the existing file's length when the file is appended to, so size rollover
         * takes earlier output into account.
         */
        private long bytesWritten;
        private String fileName;
        private boolean initialized;
        /**
         * Stays at MAX_VALUE for stream writers and until initialize reads the rollingSize
         * attribute, so no size rollover happens before then.
         */
        private long rollingSize = Long.MAX_VALUE;

        /**
         * Set for a file that did not exist yet; it blocks the rolloutOnStart and same-day
         * rollover in initialize, while the size check still applies.
         */
        boolean skipRolloutOnInitialize_;

        public RolloutWriterAdapter(OutputStream stream) {
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)), true);
        }

        public RolloutWriterAdapter(String fileName) throws IOException {
            this.fileName = fileName;

            File currFile = new File(fileName);
            if (currFile.exists()) {
                bytesWritten = currFile.length();
            } else {
                skipRolloutOnInitialize_ = true;
                File parentDir = currFile.getAbsoluteFile().getParentFile();
                parentDir.mkdirs();
            }

            openFile();
        }

        /**
         * Opens in append mode without autoflush, so lines reach the file only on flush;
         * SystemUtilities.createFileAt is called with the current time first unless that call is
         * disabled.
         */
        private synchronized void openFile() throws IOException {
            if (!logFileTimeAdjustmentDisabled) {
                SystemUtilities.createFileAt(fileName, System.currentTimeMillis());
            }
            writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), false);
        }

        public void flush() {
            if (writer != null) {
                writer.flush();
            }
        }

        public void print(String str) {
            // Rolls before writing when this text would pass the limit: with rollingSize 1000,
            // bytesWritten 990 and 20 characters, the file rolls and the 20 characters start the
            // new file.
            if (bytesWritten + str.length() > rollingSize) {
                rolloutLogs(false);
            }

            // After a rollover writer is null, so the file is reopened under its original name; if
            // opening fails, the error is printed and the text is dropped.
            if (fileName != null && writer == null) {
                try {
                    openFile();
                } catch (IOException exc) {
                    exc.printStackTrace();
                    return;
                }
            }

            writer.print(str);
            bytesWritten += str.length();
        }

        public void println(String str) {
            // Same check as print, also counting the line separator that println adds.
            if (bytesWritten + str.length() + lineSeparatorLength > rollingSize) {
                rolloutLogs(false);
            }

            if (fileName != null && writer == null) {
                try {
                    openFile();
                } catch (IOException exc) {
                    exc.printStackTrace();
                    return;
                }
            }

            writer.println(str);

            bytesWritten += str.length() + lineSeparatorLength;
        }

        public void initialize(XMLData logConfig) {
            // Runs once per adapter; stream adapters have no file name and are only marked
            // initialized. A non-positive rollingSize is rejected with BadConfigInfoException.
            if (!initialized && fileName != null) {
                rollingSize = logConfig.getAttributeLongValue("rollingSize", rollingSize);
                if (rollingSize <= 0) {
                    throw new BadConfigInfoException(XMLException.createAttributeHasWrongValueInElement("rollingSize", logConfig.getName(), String.valueOf(rollingSize)));
                }

                boolean applyRollingOnCurrentDay = false;
                Date initialDate;
                String hhmmssTime = logConfig.getAttributeStringValue("rollingTime", null);
                if (hhmmssTime != null) {
                    Calendar cal;

                    try {
                        cal = StringConvertUtilityFunctions.stringToTime(hhmmssTime);
                    } catch (ParseException exc) {
                        exc.printStackTrace();
                        // An unparsable rollingTime prints the error and returns before
                        // initialized is set, so no timer or startup rollover is set up.
                        return;
                    }

                    initialDate = new Date(cal.getTimeInMillis());
                    // initialDate is read back afterwards, so this call changes it in place using
                    // the current date and local time zone.
                    UtilityFunctions.convertTimeOnlyToCurrentDate(initialDate, new Date(), Calendar.getInstance(), GlobalSystem.getLocalTimeZone());
                    final long timeInMillis = initialDate.getTime();
                    applyRollingOnCurrentDay = timeInMillis <= System.currentTimeMillis();
                    // Daily rolling; if today's time has already passed, start tomorrow
                    final long initialTime = applyRollingOnCurrentDay ? timeInMillis + 86400000L : timeInMillis;
                    GlobalSystem.getTimer().schedule(new RollingLogsTask(), new Date(initialTime), 86400000L);
                }

                // Reads as (not a fresh file and (same-day time passed or rolloutOnStart)) or file
                // already at rollingSize; the rollout is posted to the queue, which configure has
                // already started.
                if (!skipRolloutOnInitialize_ && (applyRollingOnCurrentDay || logConfig.getAttributeBooleanValue("rolloutOnStart", false)) || bytesWritten >= rollingSize) {
                    postRolloutLogsFor(fileName);
                }
            }

            initialized = true;
        }

        /**
         * Flushes and closes the file, then renames it with the date suffix or deletes it when
         * remove is set; only a successful rename or delete resets the byte count.
         */
        public synchronized void rolloutLogs(boolean remove) {
            flush();
            if (writer != null) {
                writer.close();
                writer = null;
            }

            File srcFile = new File(fileName);

            if (!remove) {
                String baseFileNameToRename = fileName + rollingSuffixFormat.format(new Date());
                String fileNameToRename = baseFileNameToRename;
                int iii = 1;
                File dstFile;
                while ((dstFile = new File(fileNameToRename)).exists()) {
                    // Adds _1, _2 and so on while the target name is taken, so a second roll on
                    // the same day becomes app.log.<suffix>_1.
                    fileNameToRename = baseFileNameToRename + "_" + iii++;
                }

                if (srcFile.renameTo(dstFile)) {
                    System.out.println(fileName + " was renamed to " + fileNameToRename);
                    bytesWritten = 0;
                } else if (!srcFile.exists()) {
                    System.out.println(fileName + " does not exist");
                } else {
                    System.err.println("Could not rename " + fileName + " to " + fileNameToRename);
                }
            } else if (srcFile.delete()) {
                System.out.println(fileName + " was removed");
                bytesWritten = 0;
            } else if (!srcFile.exists()) {
                System.out.println(fileName + " does not exist");
            } else {
                System.err.println("Could not remove " + fileName);
            }
        }
    }

    /**
     * Message posted to the queue: id 0 prints a full line, id 1 prints raw text and any other id
     * flushes the writer. It captures the per-message settings when posted, so later changes to
     * the logger do not alter it.
     */
    private static class OutputEvent extends Event {
        private static final long serialVersionUID = 5473256036391647288L;

        private final Object dataSource;
        /**
         * Null when timestamps were off at posting, so getTimestamp returns null and no timestamp
         * is printed.
         */
        private final DateFormat timeStampFormat;
        private final long timeStampMillis;
        private final TimeLapseMode timeLapseMode;
        private final long timeLapseNanos;
        private final String threadInfo;
        private final boolean toStandardOutput;
        private final boolean toStandardError;

        /**
         * Set by NotificationQueue when older events are dropped on overflow; dispatch reports the
         * count before its own message.
         */
        private int skippedMessageCount;

        OutputEvent(Logger logger, int id, Object dataSource, Object data, DateFormat timeStampFormat, long timeStampMillis, TimeLapseMode timeLapseMode, long timeLapseNanos, String threadInfo,
                boolean toStandardOutput, boolean toStandardError) {
            super(logger, id, data);
            this.dataSource = dataSource;
            this.timeStampFormat = timeStampFormat;
            this.timeStampMillis = timeStampMillis;
            this.timeLapseMode = timeLapseMode;
            this.timeLapseNanos = timeLapseNanos;
            this.threadInfo = threadInfo;
            this.toStandardOutput = toStandardOutput;
            this.toStandardError = toStandardError;
        }

        final Object getDataSource() {
            return dataSource;
        }

        /**
         * Formats at dispatch time, but from the millisecond value captured when the message was
         * posted.
         */
        final String getTimestamp() {
            String timestamp = null;
            if (timeStampFormat != null) {
                synchronized (timeStampFormat) {
                    timestamp = timeStampFormat.format(new Date(timeStampMillis));
                }
            }

            return timestamp;
        }

        final String geTimeLapse() {
            String timeLapse = null;
            if (timeLapseMode != null) {
                synchronized (timeLapseMode) {
                    timeLapse = timeLapseMode.format(timeLapseNanos);
                }
            }

            return timeLapse;
        }

        void setSkippedMessageCount(int skippedMessageCount) {
            this.skippedMessageCount = skippedMessageCount;
        }

        int getSkippedMessageCount() {
            return skippedMessageCount;
        }

        @Override
        public void dispatch() {
            Logger logger = (Logger) getSource();
            if (skippedMessageCount != 0) {
                // The overflow notice follows the logger's current echo flags, not the ones
                // captured in this event.
                logger.println(dataSource, skippedMessageCount + " messages were skipped due to logger queue overflow", getTimestamp(), geTimeLapse(), threadInfo, logger.isStateFlagActive(STDOUT_FLAG),
                        logger.isStateFlagActive(STDERR_FLAG));
            }

            if (0 == getId()) {
                logger.println(dataSource, getData(), getTimestamp(), geTimeLapse(), threadInfo, toStandardOutput, toStandardError);
            } else if (1 == getId()) {
                logger.print(getData());
            } else {
                logger.writer_.flush();
            }
        }
    }

    /**
     * Carries new watermarks; NotificationQueue takes it in add, push and pushFront and never puts
     * it in the queue.
     */
    private static class SetupEvent extends Event {
        private static final long serialVersionUID = 1L;

        int lowWatermark_;
        int hiWatermark_;

        SetupEvent(Object source, int lowWatermark, int hiWatermark) {
            super(source);
            lowWatermark_ = lowWatermark;
            hiWatermark_ = hiWatermark;
        }

        public int getLowWatermark() {
            return lowWatermark_;
        }

        public int getHiWatermark() {
            return hiWatermark_;
        }
    }

    /**
     * A null writer name means every registered writer; removeFiles is false unless the boolean
     * constructor is used.
     */
    private static class RolloutLogsEvent extends Event {
        private static final long serialVersionUID = 5724626534611493588L;

        private String writerName;
        private boolean removeFiles;

        public RolloutLogsEvent(Object source) {
            super(source);
        }

        public RolloutLogsEvent(Object source, String writerName) {
            this(source);
            this.writerName = writerName;
        }

        public RolloutLogsEvent(Object source, boolean removeFiles) {
            super(source);
            this.removeFiles = removeFiles;
        }

        @Override
        public void dispatch() {
            // Locks writersByName while it walks or looks up the map.
            synchronized (writersByName) {
                if (writerName == null) {
                    for (Iterator<RolloutWriterAdapter> iiw = writersByName.values().iterator(); iiw.hasNext();) {
                        RolloutWriterAdapter writer = iiw.next();
                        writer.rolloutLogs(removeFiles);
                    }
                } else {
                    // The name must be registered, because a missing entry makes writer null here.
                    RolloutWriterAdapter writer = writersByName.get(writerName);
                    writer.rolloutLogs(removeFiles);
                }
            }
        }
    }

    /**
     * Raw-prints its marker (id 1) to the debug logger's writer, which must be a Logger. For
     * begin, begin, end, end, only the first begin and the last end print.
     */
    private static class BeginDiagnoseIgnoreEvent extends OutputEvent {
        private static final long serialVersionUID = 6242267543380337255L;

        public BeginDiagnoseIgnoreEvent() {
            super((Logger) GlobalSystem.getLogFacility().debug(), 1, Logger.class, "DIAGNOSE_IGNORE_BEGIN\n", null, 0, null, 0, null, false, false);
        }

        @Override
        public void dispatch() {
            synchronized (Logger.class) {
                // Post-increment, so only the event that finds the depth at 0 goes on to print.
                if (diagnoseIgnoreDepth++ > 0) {
                    return;
                }
            }

            // Dispatch first 'begin' block only
            super.dispatch();
        }
    }

    private static class EndDiagnoseIgnoreEvent extends OutputEvent {
        private static final long serialVersionUID = 3287120580253130461L;

        public EndDiagnoseIgnoreEvent() {
            super((Logger) GlobalSystem.getLogFacility().debug(), 1, Logger.class, "DIAGNOSE_IGNORE_END\n", null, 0, null, 0, null, false, false);
        }

        @Override
        public void dispatch() {
            synchronized (Logger.class) {
                // Pre-decrement, so only the end that brings the depth back to 0 prints.
                if (--diagnoseIgnoreDepth > 0) {
                    return;
                }
            }

            // Dispatch outermost 'end' block only
            super.dispatch();
        }
    }

    /**
     * Runs each event's own dispatch on the queue thread.
     */
    private static class OutputEventDispatcher implements IEventDispatcher<Event> {
        @Override
        public final void dispatchEvent(Event event) {
            event.dispatch();
        }
    }

    /**
     * Holds a pattern and arguments so MessageFormat runs in appendMessage on the queue thread
     * instead of at the call.
     */
    private static class ParamsForMessageFormat {
        String formatStr;
        Object[] params;

        ParamsForMessageFormat(String formatStr, Object[] params) {
            this.formatStr = formatStr;
            this.params = params;
        }
    }

    /**
     * Queue with overflow hysteresis: overflow starts when an insert would bring the size up to
     * hiWatermark and ends when a pop leaves it at or below lowWatermark. With low 100 and hi
     * 1000, the add made at 999 queued events starts it.
     */
    private static class NotificationQueue extends ArrayQueue<Event> {
        private boolean overflowing;

        @Override
        public synchronized boolean add(Event event) {
            if (event instanceof SetupEvent) {
                applySetupEvent((SetupEvent) event);

                return true;
            }

            handleOverflow();

            return super.add(event);
        }

        @Override
        public void push(Event event) {
            if (event instanceof SetupEvent) {
                applySetupEvent((SetupEvent) event);
            } else {
                handleOverflow();
                super.push(event);
            }
        }

        @Override
        public synchronized void pushFront(Event event) {
            if (event instanceof SetupEvent) {
                applySetupEvent((SetupEvent) event);
            } else {
                handleOverflow();
                super.pushFront(event);
            }
        }

        private void handleOverflow() {
            if (overflowing) {
                OutputEvent outputEvent = (OutputEvent) pop();
                ((OutputEvent) front()).setSkippedMessageCount(outputEvent.getSkippedMessageCount() + 1);
            } else if (lowWatermark > 0 && hiWatermark > 0 && (size() + 1) >= hiWatermark) {
                overflowing = true;
            }
        }

        private void applySetupEvent(SetupEvent setupEvent) {
            Logger.applyWatermarks(setupEvent.getLowWatermark(), setupEvent.getHiWatermark());
            // New watermarks can end overflow at once when the queue is already at or below the
            // new low mark.
            if (overflowing && size() <= lowWatermark) {
                overflowing = false;
            }
        }

        @Override
        public synchronized Event pop() {
            // size() - 1 is the size after this removal, so overflow ends on the pop that brings
            // the queue down to lowWatermark.
            if (overflowing && (size() - 1) <= lowWatermark) {
                overflowing = false;
            }
            return super.pop();
        }
    }

    /**
     * Scheduled daily by RolloutWriterAdapter.initialize; it can roll files only while the shared
     * queue is running.
     */
    public static class RollingLogsTask extends TimerTask {
        public RollingLogsTask() {
            super(false);
        }

        @Override
        protected void onTimerEvent() {
            if (eventQueue != null) {
                postRolloutLogs(false);
            } else {
                System.err.println("Cannot roll-out logs unless logging queue is used");
            }
        }
    }

    /*********************************************************************************************************************************
     * Holder of names for current threads, used for output in detailed mode, optimized to avoid garbage generation
     *********************************************************************************************************************************/
    static class ThreadName {
        /**
         * Last id and name seen for this thread, and the text built from them.
         */
        long id_;
        String name_;
        String nameWithId_;

        ThreadName(Thread thread) {
            update(thread.getId(), thread.getName());
        }

        /**
         * Rebuilds the text only when the thread's id or name has changed: a thread named "worker"
         * with id 26 gives "worker#1a", and later calls return the same String.
         */
        String getThreadNameWithId(Thread thread) {
            long id;
            String name;

            id = thread.getId();
            name = thread.getName();

            if (!matches(id, name)) {
                update(id, name);
            }

            return nameWithId_;
        }

        private boolean matches(long id, String name) {
            return id_ == id && Objects.equals(name_, name);
        }

        private void update(long id, String name) {
            id_ = id;
            name_ = name;
            nameWithId_ = name + THREAD_ID_SEPARATOR + Long.toHexString(id);
        }
    }

    /**
     * Each thread builds its own ThreadName from itself on its first get.
     */
    static class ThreadLocalThreadName extends ThreadLocal<ThreadName> {
        @Override
        protected ThreadName initialValue() {
            return new ThreadName(Thread.currentThread());
        }
    }

    /**
     * The none mode gives null and the field is left out. micros divides by 1000 and pads to 12
     * characters, so 2,500,000 ns becomes "2500" right-aligned; nanos pads the raw value to 15.
     */
    private enum TimeLapseMode {
        none(0),
        micros(12),
        nanos(15);

        /**
         * Null only for none, whose width is 0.
         */
        private String pattern;

        private TimeLapseMode(int fieldWidth) {
            if (fieldWidth > 0) {
                pattern = "%" + fieldWidth + "d";
            }
        }

        public String format(long timeLapseNanos) {
            if (pattern != null) {
                if (this == micros) {
                    timeLapseNanos /= 1000;
                }
                return String.format(pattern, timeLapseNanos);
            }

            return null;
        }
    }

    /**
     * Prints the default time zone ID and the current rolling suffix to standard error.
     */
    public static void main(String[] args) throws Exception {
        System.err.println("AD_TEMP >>> " + TimeZone.getDefault().getID());
        System.err.println("AD_TEMP >>> " + rollingSuffixFormat.format(new Date()));
    }
}
