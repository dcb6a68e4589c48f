package com.zalrizo.util.log;

import com.zalrizo.util.Event;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.State;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base for loggers that either print directly or hand lines to one shared background queue;
 * subclasses supply print and println, and every write ends up in the synchronized four-argument
 * write.
 */
public abstract class BasicLogger implements IConfigurableLogger
  {
    // constructors
    public BasicLogger()
      {
      }

    /**
     * Enables the logger with time stamps, thread names and queued output; turning queuing on here
     * takes a reference on the shared queue, which finalize later gives back.
     */
    public BasicLogger(String fileName_)
      {
        // Only stored here; what the name is used for is up to the subclass.
        this.fileName_ = fileName_;
        enabled_ = true;
        setTimeStampEnabled(true);
        setThreadInfoEnabled(true);
        setQueuedOutputEnabled(true);

        // default to not also outputting to standard output or error
        setAlsoToStandardOutput(false);
        setAlsoToStandardError(false);
      }

    // destructor
    protected void finalize() throws Throwable
      {
        /* ------------------------------------------------------------------------
            Need to get rid of our reference to the output queue, but only if
            this logger actually holds one.
           ------------------------------------------------------------------------ */
        if (state_.isStateActive(QUEUED_OUTPUT_FLAG))
          {
            adjustOutputQueue(false);
          }
      }

    /* ------------------------------------------------------------------------
        Modify logger's behavior.
       ------------------------------------------------------------------------ */
    public synchronized void setPrefix(String prefix_)
      {
        this.prefix_ = prefix_;
      }

    /**
     * Out-of-range levels are clamped to 0..2 instead of rejected, so 5 becomes 2 and -1 becomes
     * LEVEL_NONE.
     */
    public synchronized void setOutputLevel(int outputLevel_)
      {
        // normalize level
        if (outputLevel_ < LEVEL_NONE)
          {
            outputLevel_ = LEVEL_NONE;
          }
        else if (outputLevel_ > 2)
          {
            outputLevel_ = 2;
          }

        // then set it
        this.outputLevel_ = outputLevel_;
      }

    public synchronized void setEnabled(boolean enabled_)
      {
        this.enabled_ = enabled_;
      }

    /**
     * Returning early when the flag already matches keeps the shared queue's reference count at
     * one per logger, so calling this twice with true cannot hold the queue open forever.
     */
    public synchronized void setQueuedOutputEnabled(boolean enabled)
      {
        // only proceed if we are now changing state
        if (state_.isStateActive(QUEUED_OUTPUT_FLAG) == enabled)
          {
            return;
          }

        // indicate the state change and adjust the output queue
        state_.changeState(QUEUED_OUTPUT_FLAG, enabled);
        // The flag must change before the queue is adjusted, so that finalize sees the same state
        // that took the reference.
        adjustOutputQueue(enabled);
      }

    public synchronized void setAlsoToStandardOutput(boolean enabled)
      {
        state_.changeState(STANDARD_OUTPUT_FLAG, enabled);
      }

    public synchronized void setAlsoToStandardError(boolean enabled)
      {
        state_.changeState(STANDARD_ERROR_FLAG, enabled);
      }

    public synchronized void setTimeStampEnabled(boolean enabled)
      {
        state_.changeState(TIMESTAMP_FLAG, enabled);
      }

    /**
     * A null format falls back to the shared default instead of leaving the logger without one.
     */
    public synchronized void setTimeStampFormat(DateFormat format)
      {
        /* ------------------------------------------------------------------------
            Switch out the format used for time stamping messages.
           ------------------------------------------------------------------------ */
        if (null == format)
          {
            this.timeStampFormat = defaultTimeStampFormat;
          }
        else
          {
            this.timeStampFormat = format;
          }
      }

    public synchronized void setThreadInfoEnabled(boolean enabled)
      {
        state_.changeState(THREAD_INFO_FLAG, enabled);
      }

    public void setTopicArguments(Object[] arguments)
      {
        // publisher for base class doesn't support topics, so it's ignored
      }

    /* ------------------------------------------------------------------------
        Retrieve logger's behavior.
       ------------------------------------------------------------------------ */
    public final boolean isEnabled()
      {
        return (enabled_);
      }

    public final int getOutputLevel()
      {
        return (outputLevel_);
      }

    /* ------------------------------------------------------------------------
        Advanced write methods.
       ------------------------------------------------------------------------ */
    public void writeAdv(Object topic, int level, Object message, boolean onlyOutputThisTime, boolean alsoOutputToStandardError)
      {
        // publisher for base class doesn't support topics, so it's ignored
      }

    /**
     * Same as the other writeAdv overload: accepted and dropped.
     */
    public void writeAdv(Object topic, int level, String format, Object[] arguements, boolean onlyOutputThisTime, boolean alsoOutputToStandardError)
      {
        // publisher for base class doesn't support topics, so it's ignored
      }

    /* ------------------------------------------------------------------------
        Write a message to the output associated with this logger.
       ------------------------------------------------------------------------ */
    public final synchronized void write(Object topic, int level, Object message, boolean onlyOutputThisTime)
      {
        /* ------------------------------------------------------------------------
            Only output if we're enabled at this level and have a message, or if
            the message is an exception and we're at the stack trace level.
           ------------------------------------------------------------------------ */
        if (((true == enabled_) && (outputLevel_ >= level) && (null != message)) ||
            ((message instanceof Throwable) && (outputLevel_ >= levelForExceptionStackTrace_)))
          {
            /* ------------------------------------------------------------------------
                Either output the message directly or queue it up for output.
               ------------------------------------------------------------------------ */
            if (state_.isStateActive(QUEUED_OUTPUT_FLAG))
              {
                /* ------------------------------------------------------------------------
                    Make sure there is not an attempt to recursively write out messages.
                    This can occur if the logger is generating an exception report that
                    is careful mnot to use the queue, but the exception is also ignored
                    by and logger whose level isn't as high as that for exception stack
                    traces.
                   ------------------------------------------------------------------------ */
                if (Thread.currentThread() == outputEventQueue.getThread())
                  {
                    // On the queue's own thread posting would feed the dispatcher its own output,
                    // so the line is printed at once and standard output is always forced on here
                    // whatever the caller passed.
                    println(topic, message, (state_.isStateActive(TIMESTAMP_FLAG) ? formatTimeStamp() : null), (state_.isStateActive(THREAD_INFO_FLAG) ? Thread.currentThread()
                                .getName() : null), true);
                  }
                else
                  {
                    // output queue is active so use it
                    outputEventQueue.postEvent(new OutputEvent(this, 0, topic, message, (state_.isStateActive(TIMESTAMP_FLAG) ? formatTimeStamp() : null),
                            (state_.isStateActive(THREAD_INFO_FLAG) ? Thread.currentThread().getName() : null), (onlyOutputThisTime)));
                  }
              }
            else
              {
                // not queueing output to the secondary thread
                println(topic, message, (state_.isStateActive(TIMESTAMP_FLAG) ? formatTimeStamp() : null), (state_.isStateActive(THREAD_INFO_FLAG) ? Thread.currentThread().getName() : null),
                        (onlyOutputThisTime));
              }
          }
      }

    /* ------------------------------------------------------------------------
        Write a non-formatted message out to the associated output.
       ------------------------------------------------------------------------ */
    public final void write(Object topic, Object message, boolean onlyOutputThisTime)
      {
        // write out with the default filtering level
        write(topic, LEVEL_BASIC, message, onlyOutputThisTime);
      }

    /**
     * The last argument comes from the logger's standard-output flag, so these shorter overloads
     * follow setAlsoToStandardOutput.
     */
    public final void write(Object topic, int level, Object message)
      {
        // write out to the specified level respecting stateful standard output status
        write(topic, level, message, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    public final void write(Object topic, Object message)
      {
        // write out with the default filtering level using stateful standard output status
        write(topic, LEVEL_BASIC, message, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    public final void write(int level, Object message, boolean onlyOutputThisTime)
      {
        // write out with no topic
        write(null, level, message, onlyOutputThisTime);
      }

    public final void write(Object message, boolean onlyOutputThisTime)
      {
        // write out with no topic and at default level
        write(null, LEVEL_BASIC, message, onlyOutputThisTime);
      }

    public final void write(int level, Object message)
      {
        // write out to the specified level with no topic and system-out status propagtion
        write(null, level, message, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    public final void write(Object message)
      {
        // write out with statefule standard output status at basic level
        // and of course no topic
        write(null, LEVEL_BASIC, message, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    /* ------------------------------------------------------------------------
        Write a formatted message with arguements out to the associated output.
        Note that this all boil down to a call to the non-formatted message
        write method which which may or may not output the message directly or
        queue it up for output by another thread.
       ------------------------------------------------------------------------ */
    public final void write(Object topic, int level, String format, Object[] arguements, boolean onlyOutputThisTime)
      {
        // The message is formatted before the level check in write, so even a line that is
        // filtered out pays for MessageFormat and fails on a bad pattern.
        write(topic, level, MessageFormat.format(format, arguements), onlyOutputThisTime);
      }

    public final void write(Object topic, String format, Object[] arguements, boolean onlyOutputThisTime)
      {
        write(topic, LEVEL_BASIC, format, arguements, onlyOutputThisTime);
      }

    public final void write(Object topic, int level, String format, Object[] arguements)
      {
        write(topic, level, format, arguements, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    public final void write(Object topic, String format, Object[] arguements)
      {
        write(topic, LEVEL_BASIC, format, arguements, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    public final void write(int level, String format, Object[] arguements, boolean onlyOutputThisTime)
      {
        write(null, level, format, arguements, onlyOutputThisTime);
      }

    public final void write(String format, Object[] arguements, boolean onlyOutputThisTime)
      {
        write(null, LEVEL_BASIC, format, arguements, onlyOutputThisTime);
      }
    
    /**
     * A convenience method to call the {@link BasicLogger#write(String, Object[])} method with a single object argument.
     */
    public void write(String format, Object arguement) {
        // Wraps the single value in an array so it fills the {0} slot of the pattern.
        write(format, new Object[] {arguement});
    }

    public final void write(String format, Object[] arguements)
      {
        write(null, LEVEL_BASIC, format, arguements, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    public final void write(int level, String format, Object[] arguements)
      {
        write(null, level, format, arguements, state_.isStateActive(STANDARD_OUTPUT_FLAG));
      }

    /* ------------------------------------------------------------------------
        Logger specific methods for performing logger-specific output.
       ------------------------------------------------------------------------ */
    abstract protected void print(Object msg);

    /**
     * Receives null for timeStamp or threadInfo when that prefix is turned off.
     */
    abstract protected void println(Object topic, Object msg, String timeStamp, String threadInfo, boolean alsoOutputToStandardOutput);

    /* ------------------------------------------------------------------------
        Function to format exceptions.
       ------------------------------------------------------------------------ */
    protected final String exceptionToString(Throwable exception)
      {
        // Gives the full stack trace only when the output level reaches
        // levelForExceptionStackTrace_, otherwise just the exception's toString line.
        StringWriter stringWriter;
        PrintWriter printWriter;
        String exceptionToStringResult;

        // allocate capture of exception
        stringWriter = new StringWriter();
        printWriter = new PrintWriter(stringWriter);

        // dump out exception stack if appropriate
        if (outputLevel_ >= levelForExceptionStackTrace_)
          {
            exception.printStackTrace(printWriter);
          }
        else
          {
            printWriter.println(exception);
          }
        // Flush before reading the StringWriter so that everything PrintWriter buffered is in the
        // result.
        printWriter.flush();
        exceptionToStringResult = stringWriter.toString();

        // all done
        return (exceptionToStringResult);
      }

    /**
     * Adjusts the reference count on the shared output queue, creating the queue when needed and stopping it once no
     * logger references it any more.
     */
    private static final synchronized void adjustOutputQueue(boolean adding)
      {
        /* ------------------------------------------------------------------------
            If the queue isn't allocated then do so.
           ------------------------------------------------------------------------ */
        if (null == outputEventQueue)
          {
            /* ------------------------------------------------------------------------
                Allocate the queue and start dispatching.
               ------------------------------------------------------------------------ */
            OutputEventDispatcher dispatcher = new OutputEventDispatcher();
            // The queue is created lazily on the first call of any kind, even a release, and each
            // new queue starts dispatching straight away.
            outputEventQueue = new EventQueue(dispatcher, "Logger Output");
            outputEventQueue.startDispatching();
          }

        /* ------------------------------------------------------------------------
            Adjust which loggers are refrencing the queue and remove if all done
            with it.
           ------------------------------------------------------------------------ */
        if (adding)
          {
            queueReferenceCount++;
          }
        else
          {
            // Once the count drops to zero the queue is stopped and dropped, and the next logger
            // that enables queuing builds a fresh one.
            queueReferenceCount--;
            if (0 == queueReferenceCount)
              {
                outputEventQueue.stopDispatching();
                outputEventQueue = null;
              }
          }
      }

    /* ------------------------------------------------------------------------
        Utility thread-safe method to format a time stamp.
       ------------------------------------------------------------------------ */
    private final String formatTimeStamp()
      {
        // One DateFormat can be shared by several loggers, and DateFormat is not thread-safe, so
        // the lock is on the format object and not on this logger.
        String result;
        synchronized (timeStampFormat)
          {
            result = timeStampFormat.format(new Date());
          }
        return result;
      }

    /* ------------------------------------------------------------------------
        Thread that dispatches the queued output.
       ------------------------------------------------------------------------ */
    public static final Thread getEventQueueThread()
      {
        // Works only while some logger has queuing on; outputEventQueue is null otherwise.
        return outputEventQueue.getThread();
      }

    /* ------------------------------------------------------------------------
        Class variables.
       ------------------------------------------------------------------------ */
    private static final DateFormat defaultTimeStampFormat = new SimpleDateFormat("MMM d HH:mm:ss.SSS z");

    /* ------------------------------------------------------------------------
        Our output events.
       ------------------------------------------------------------------------ */
    private static class OutputEvent extends Event
      {
        /**
         * The message is carried as the event data and the logger as its source; id picks the
         * action in OutputEventDispatcher.
         */
        OutputEvent(BasicLogger logger, int id, Object dataSource, Object message, String timeStamp, String threadInfo, boolean alsoOutputToStandardOutput)
          {
            super(logger, id, message);
            dataSource_ = dataSource;
            timestamp_ = timeStamp;
            threadInfo_ = threadInfo;
            alsoOutputToStandardOutput_ = alsoOutputToStandardOutput;
          }

        final Object getDataSource()
          {
            return (dataSource_);
          }

        final String getTimestamp()
          {
            return (timestamp_);
          }

        final String getThreadInfo()
          {
            return (threadInfo_);
          }

        final boolean getAlsoOutputToStandardOutput()
          {
            return (alsoOutputToStandardOutput_);
          }

        private static final long serialVersionUID = 1;
        Object dataSource_;
        String timestamp_;
        String threadInfo_;
        boolean alsoOutputToStandardOutput_;
      }

    /* ------------------------------------------------------------------------
        Handlers for processing of published data.
       ------------------------------------------------------------------------ */
    private static class OutputEventDispatcher implements IEventDispatcher
      {
        /**
         * Runs on the queue thread, so println and print are called off the writer's thread and
         * the logger's lock is not held.
         */
        public final void dispatchEvent(Object eventObject)
          {
            /* ------------------------------------------------------------------------
                The meaning associated with the event depends upon (of course) then
                event. The first is the standard write, the second is a print, and
                the third id a flush.
               ------------------------------------------------------------------------ */
            OutputEvent event = (OutputEvent) eventObject;
            // Id 0 is a full line, 1 is a raw print, anything else flushes writer_.
            if (0 == event.getId())
              {
                ((BasicLogger) event.getSource()).println(event.getDataSource(), event.getData(), event.getTimestamp(), event.getThreadInfo(), event.getAlsoOutputToStandardOutput());
              }
            else if (1 == event.getId())
              {
                ((BasicLogger) event.getSource()).print(event.getData());
              }
            else
              {
                ((BasicLogger) event.getSource()).writer_.flush();
              }
          }
      }

    /**
     * The number of loggers that currently have queued output on.
     */
    private static int queueReferenceCount = 0;
    private static EventQueue outputEventQueue;

    /* ------------------------------------------------------------------------
        Predefined output overhead bits and levels.
       ------------------------------------------------------------------------ */
    private static final int TIMESTAMP_FLAG = 0x1;
    private static final int THREAD_INFO_FLAG = 0x2;
    private static final int QUEUED_OUTPUT_FLAG = 0x4;
    private static final int STANDARD_OUTPUT_FLAG = 0x8;
    private static final int STANDARD_ERROR_FLAG = 0x10;

    private static final int LEVEL_NONE = 0;
    private static final int LEVEL_BASIC = 1;
    /**
     * Larger than the maximum of 2 that setOutputLevel allows.
     */
    private static final int LEVEL_FULL = 3;

    /* ------------------------------------------------------------------------
        Instance variables.
       ------------------------------------------------------------------------ */
    protected String prefix_;
    protected boolean enabled_;
    protected String fileName_;
    protected PrintWriter writer_;
    protected int outputLevel_ = LEVEL_BASIC;
    protected State state_ = new State();
    private DateFormat timeStampFormat = defaultTimeStampFormat;
    protected boolean usingSystemOut_, usingSystemErr_;
    /**
     * With the default of LEVEL_NONE, any output level passes the stack-trace test, so Throwables
     * are logged and fully traced even while the logger is disabled.
     */
    protected int levelForExceptionStackTrace_ = LEVEL_NONE;
  }
