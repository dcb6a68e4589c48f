package com.zalrizo.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The debug class. It is used to print debug messages to a configurable output stream or file.
 * For instance, when used in an application debug messages can be output either to the system
 * console or to a text file.
 * <p>
 * The Debug class is thread-safe.
 */
public class Debug {
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 5;

    /* configuration keys */
    public static final String CFG_DEBUG_LEVEL = "debug_level";
    public static final String CFG_DEBUG_OUTPUT_FILE = "debug_output_file";
    public static final String CFG_DEBUG_OUTPUT_TIMESTAMP = "debug_output_timestamp";
    public static final String CFG_DEBUG_OUTPUT_THREAD_INFO = "debug_output_thread_info";
    public static final String CFG_DEBUG_QUEUE_OUTPUT = "debug_queue_output";
    public static final String CFG_DEBUG_LEVEL_FOR_EXCEPTION_STACK_TRACE = "debug_level_for_exception_stack_trace";

    /* states */
    public static final int STATE_OUTPUT_TIMESTAMP = 1;
    public static final int STATE_OUTPUT_THREAD_INFO = 1<<1;
    public static final int STATE_QUEUE_OUTPUT = 1<<2;

    /* event types */
    private static final int EVENT_TYPE_PRINTLN = 0;
    private static final int EVENT_TYPE_PRINT = 1;
    private static final int EVENT_TYPE_FLUSH = 3;

    /**
     * Shared by every Debug instance; created lazily by useEventQueue and set back to null when
     * the last queue user leaves.
     */
    static EventQueue EventQueue_;
    /* number of debug objects currently using the shared output queue */
    private static int queueUsers = 0;

    /* message format */
    private static DateFormat timestampFormat = new SimpleDateFormat("MMM d HH:mm:ss.SSS z");

	protected boolean debug_;
	protected int debugLevel_ = MAX_LEVEL;
    protected PrintWriter debugWriter_;
    protected State state_ = new State();
    /* flag that indicates whether the debug output is redirected to 'System.out' or not */
	protected boolean usingSystemOut_;
    protected int levelForExceptionStackTrace_ = 0;

    /**
     * Creates a new debug object writing to 'System.out' with debugging and queued output enabled.
     */
    public Debug()
    {
        this(System.out, true);
    }

    /**
     * Creates a new debug object for the specified output stream and queued output enabled.
     *
     * @param - debug output stream
     * @param - enable/disable debug by default
     */
	public Debug(PrintStream out, boolean debug)
	{
		this(out, debug, true);
	}

    /**
     * Creates a new debug object for the specified output stream.
     *
     * @param - debug output stream
     * @param - enable/disable debug by default
     * @param - enable/disable queued debug output
     */
	public Debug(PrintStream out, boolean debug, boolean queuedOutput)
	{        
		// Autoflush is on for stream-based instances, while the file constructor below turns it
		// off and relies on println's explicit flush.
		this(new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true), debug, queuedOutput);
        // Set after the delegated constructor has run; the PrintWriter constructors leave this
        // false even when the writer wraps System.out.
        usingSystemOut_ = (out == System.out);
	}

    /**
     * Creates a new debug object for the specified output stream and queued output enabled.
     *
     * @param - debug output stream
     * @param - enable/disable debug by default
     */
	public Debug(PrintWriter out, boolean debug)
	{
		this(out, debug, true);
	}

    /**
     * Creates a new debug object for the specified output stream.
     *
     * @param - debug output stream
     * @param - enable/disable debug by default
     * @param - enable/disable queued debug output
     */
	public Debug(PrintWriter out, boolean debug, boolean queuedOutput)
	{
		this.debugWriter_ = out;
		this.debug_ = debug;
        state_.enterState(STATE_OUTPUT_TIMESTAMP);
        state_.enterState(STATE_OUTPUT_THREAD_INFO);
        /* disable queued output by default */
        state_.leaveState(STATE_QUEUE_OUTPUT);
        enableQueuedOutput(queuedOutput);
	}

    /**
     * Creates a new debug object for the given output file and queued output enabled.
     * If an error occurs while opening the file, the output is redirected to the system
     * console.
     *
     * @param - debug output file name
     * @param - enable/disable debug by default
     */
    public Debug(String outputFile, boolean debug)
    {
        this(outputFile, debug, true);
    }

	/**
	 * Creates a new debug object for the given output file.
     * If an error occurs while opening the file, the output is redirected to the system
     * console.
	 *
	 * @param - debug output file name
	 * @param - enable/disable debug by default
	 * @param - enable/disable queued debug output
	 */
	public Debug(String outputFile, boolean debug, boolean queuedOutput)
	{
		// An empty name skips file opening and falls through to System.out.
		if(outputFile.length() > 0)
		{
			try
			{
				// Opens in append mode, so earlier log content is kept.
				debugWriter_ = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)), false);
			}
			catch(IOException e)
			{
				debugWriter_ = null;
			}
		}
		
		// Falls back to System.out when the file could not be opened or the writer already reports
		// an error; usingSystemOut_ stays false in this case.
		if(null == debugWriter_ || debugWriter_.checkError())
		{
			debugWriter_ = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), false);
		}

		debug_ = debug;
        state_.enterState(STATE_OUTPUT_TIMESTAMP);
        state_.enterState(STATE_OUTPUT_THREAD_INFO);
        /* disable queued output by default */
        state_.leaveState(STATE_QUEUE_OUTPUT);
        enableQueuedOutput(queuedOutput);
    }

    /**
     * Releases this object's use of the shared output queue.
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Drops this instance's share of the queue count; once the count reaches zero, the queue
        // is stopped and discarded.
        enableQueuedOutput(false);
    }

	/**
	 * Sets the debug level, limited to the range [MIN_LEVEL, MAX_LEVEL].
	 *
	 * @param - debug level
	 */
	public synchronized void setLevel(int level)
	{
        if(level < MIN_LEVEL)
        {
            level = MIN_LEVEL;            
        }
        else if(level > MAX_LEVEL)
        {
            level = MAX_LEVEL;
        }

		debugLevel_ = level;		
	}
	
	/**
	 * Sets the debug state to the given state.
	 *
	 * @param - <code>true</code> to enable debugging
	 */
	public synchronized void setDebug(boolean debug)
	{
		debug_ = debug;
	}
	
    /**
     * Enables/disables timestamp output. If enabled, the current time stamp will be automatically added
     * at the beginning of each debug message; enabled by default.
     *
     * @param - <code>true</code> to enable timestamp output
     */
    public synchronized void enableTimestampOutput(boolean enabled)
    {
        state_.changeState(STATE_OUTPUT_TIMESTAMP, enabled);
    }

    /**
     * Enables/disables the thread info output. If enabled, the current thread info will be automatically added
     * at the beginning of each debug message; enabled by default.
     *
     * @param - <code>true</code> to enable the thread info output
     */
    public synchronized void enableThreadInfoOutput(boolean enabled)
    {
        state_.changeState(STATE_OUTPUT_THREAD_INFO, enabled);
    }

    /**
     * Enables/disables the queued output.
     *
     * @param - <code>true</code> to enable the queued output
     */
    public synchronized void enableQueuedOutput(boolean enabled)
    {
        // Returns early when nothing changes, so the shared user count is adjusted only once per
        // actual toggle.
        if(isQueuedOutputEnabled() == enabled)
        {
            return;
        }
        
        state_.changeState(STATE_QUEUE_OUTPUT, enabled);
        useEventQueue(enabled);
    }

    /**
	 * Sets debug level starting at which the complete stack trace will be output to the debug stream
     * when an exception is passed into this <code>Debug</code> object.
	 *
	 * @param - debug level
	 */
	public synchronized void setLevelForExceptionStackTrace(int level)
	{
        // Unlike setLevel, this accepts 0, meaning stack traces are printed at every level.
        if(level < 0)
        {
            level = 0;
        }
        else if(level > MAX_LEVEL)
        {
            level = MAX_LEVEL;
        }

		levelForExceptionStackTrace_ = level;
	}

	public final boolean isDebugOn()
	{
		return debug_;
	}
	
	public final int getLevel()
	{
		return debugLevel_;
	}

    /**
     * Returns the timestamp output enabled state.
     *
     * @return - <code>true</code> if the timestamp output is enabled, <code>false</code> otherwise
     */
    public final boolean isTimestampOutputEnabled()
    {
        return state_.isStateActive(STATE_OUTPUT_TIMESTAMP);
    }

    /**
     * Returns the thread info output enabled state.
     *
     * @return - <code>true</code> if the thread info output is enabled, <code>false</code> otherwise
     */
    public final boolean isThreadInfoOutputEnabled()
    {
        return state_.isStateActive(STATE_OUTPUT_THREAD_INFO);
    }

    /**
     * Returns the queued output enabled state.
     *
     * @return - <code>true</code> if the queued output is enabled, <code>false</code> otherwise
     */
    public final boolean isQueuedOutputEnabled()
    {
        return state_.isStateActive(STATE_QUEUE_OUTPUT);
    }

    /**
	 * Returns the debug level starting at which exception stack traces are output.
	 */
	public final int getLevelForExceptionStackTrace() 
	{
		return levelForExceptionStackTrace_;
	}

    /**
     * Returns the flag that indicates whether the debug output is redirected to 'System.out'.
     *
     * @return - <code>true</code> if the debug output is redirected to 'System.out', and <code>false</code> otherwise
     */
    public final boolean isUsingSystemOut()
    {
        return usingSystemOut_;
    }

    /**
	 * Returns the internal debug stream.
	 * It can be used when some data must be input into the debug stream in addition to what is outputted
     * by using 'out' and 'write'.
	 */
	public final PrintWriter debugWriter()
	{
		return debugWriter_;
	}

	public final void out(Object data)
	{
		out(null, MIN_LEVEL, data);
	}
	
	public final void out(int level, Object data)
	{
		out(null, level, data);
	}

    public final void out(Object msg, Object data)
    {
        out(msg, MIN_LEVEL, data);
    }

    public void out(Object msg, int level, Object data)
	{
        /* if (debug on and high enough debug level) or (an exception) */
        if((debug_ && debugLevel_ >= level && data != null) || (data instanceof Throwable && debugLevel_ >= levelForExceptionStackTrace_))
		{
            if(isQueuedOutputEnabled())
            {
                // Posting from the queue's own dispatch thread would queue a message behind the
                // one being dispatched, so that thread prints directly instead.
                if(Thread.currentThread() == EventQueue_.getThread())
                {
                    synchronized(this)
                    {
                        println(msg, data,
                            (isTimestampOutputEnabled() ? getCurrentTimestamp() : null),
                            (isThreadInfoOutputEnabled() ? Thread.currentThread().getName() : null));
                    }
                }
                else
                {
                    // Timestamp and thread name are captured here on the caller's thread, so
                    // queued lines show when and where the call was made, not when the dispatcher
                    // ran.
                    EventQueue_.postEvent(new OutputEvent(this, EVENT_TYPE_PRINTLN, msg, data, 
                        (isTimestampOutputEnabled() ? getCurrentTimestamp() : null),
                        (isThreadInfoOutputEnabled() ? Thread.currentThread().getName() : null)));
                }
            }
            else
            {
                synchronized(this)
                {
                    println(msg, data, (isTimestampOutputEnabled() ? getCurrentTimestamp() : null),
                        (isThreadInfoOutputEnabled() ? Thread.currentThread().getName() : null));
                }
            }
		}
	}

	public void write(Object data)
	{
		if(debug_)
		{
            if(isQueuedOutputEnabled())
            {
                // Plain writes are always queued when queuing is on, even from the dispatch
                // thread; only out() special-cases that thread.
                EventQueue_.postEvent(new OutputEvent(this, EVENT_TYPE_PRINT, data));
            }
            else
            {
                synchronized(this)
                {
                    print(data);
                }
            }
		}
	}

	/**
	 * Under queued output, the flush is posted as an event so it runs after earlier queued writes
	 * instead of overtaking them.
	 */
	public final synchronized void flushOutput()
	{
        if(isQueuedOutputEnabled())
        {
            EventQueue_.postEvent(new OutputEvent(this, EVENT_TYPE_FLUSH));
        }
        else
        {
		    debugWriter_.flush();
        }
    }

	public void ASSERT(boolean condition)
	{
		if(debug_ && ! condition)
		{
            synchronized(this)
            {
                Exception e = new Exception("*** assertion failed ***");
                out(e);
                System.err.println("*** error:\b");
                e.printStackTrace(System.err);
            }
		}
	}

    protected final void print(Object data)
    {
        // Calls toString directly, so null data fails here.
        debugWriter_.print(data.toString());
    }

	protected final void println(Object msg, Object data, String timestamp, String threadInfo)
	{
        if(timestamp != null)
        {
            debugWriter_.print('[');
            debugWriter_.print(timestamp);
            debugWriter_.print("] ");
        }

        if(threadInfo != null)
        {
            debugWriter_.print('[');
            debugWriter_.print(threadInfo);
            debugWriter_.print("] ");
        }

        if(null != msg)
		{
            debugWriter_.print(msg.toString());
            debugWriter_.print(": ");
		}

        // Array elements are printed back to back with no separator, followed by a single line
        // break; Throwable elements are expanded like a lone Throwable.
        if(data instanceof Object[])
        {
            Object dataArray[] = (Object[])data;
            for(int i = 0; i < dataArray.length; ++i)
            {
                if(dataArray[i] instanceof Throwable)
                {
                    debugWriter_.print(exceptionToString((Throwable) dataArray[i]));
                }
                else
                {
                    debugWriter_.print(dataArray[i]);
                }
            }

            debugWriter_.println();
        }
        else if(data instanceof Throwable)
		{
			debugWriter_.println(exceptionToString((Throwable)data));
		}
		else
		{
			debugWriter_.println(data);
		}

		// Flushing after every line keeps the output current even on writers without autoflush.
		debugWriter_.flush();
	}

	protected final String exceptionToString(Throwable e)
	{
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);

		// Prints the full trace only when the current level reaches the configured threshold,
		// otherwise prints just the exception's one-line toString.
		if(debugLevel_ >= levelForExceptionStackTrace_)
		{
			e.printStackTrace(pWriter);
		}
		else
		{
			pWriter.println(e);
		}

		pWriter.flush();
		return sWriter.toString();
	}

    protected static final synchronized void useEventQueue(boolean enabled)
    {
        // Creates and starts the shared queue on first use; even a call with false creates it.
        if(null == EventQueue_)
        {
            OutputEventDispatcher dispatcher = new OutputEventDispatcher();
            EventQueue_ = new EventQueue<OutputEvent>(dispatcher, "Debug Output");
            EventQueue_.startDispatching();
        }

        if(enabled)
        {
            ++queueUsers;
        }
        else if(0 == --queueUsers)
        {
            EventQueue_.stopDispatching();
            EventQueue_ = null;
        }
    }

	public static Debug createInstance(Configurator config)
	{
		int level = config.getPropertyIntValue(CFG_DEBUG_LEVEL, 0);
		// A level of 0 or less turns debugging off, but setLevel below still raises the stored
		// level to MIN_LEVEL.
		boolean debug = level > 0;

		String file = config.getPropertyStringValue(CFG_DEBUG_OUTPUT_FILE, "");
		
		boolean timestampOutput = config.getPropertyBooleanValue(CFG_DEBUG_OUTPUT_TIMESTAMP, true);
        boolean threadInfoOutput = config.getPropertyBooleanValue(CFG_DEBUG_OUTPUT_THREAD_INFO, true);
        boolean queuedOutput = config.getPropertyBooleanValue(CFG_DEBUG_QUEUE_OUTPUT, true);

		int stackTraceLevel = config.getPropertyIntValue(CFG_DEBUG_LEVEL_FOR_EXCEPTION_STACK_TRACE, 0);

        // The object is built first and configured afterwards; timestamp and thread info start
        // enabled until the setters below change them.
        Debug debug_obj = new Debug(file, debug, queuedOutput);

		debug_obj.setLevel(level);
		debug_obj.enableTimestampOutput(timestampOutput);
        debug_obj.enableThreadInfoOutput(threadInfoOutput);
		debug_obj.setLevelForExceptionStackTrace(stackTraceLevel);
		
		return debug_obj;
	}

    public static final String getCurrentTimestamp()
    {
        String timestamp;
        /* DateFormat isn't thread safe, therefore we synchronize */
        synchronized(timestampFormat)
        {
            // SimpleDateFormat keeps mutable state, so all threads share one lock on the
            // formatter.
            timestamp = timestampFormat.format(new Date());
        }

        return timestamp;
    }

    /* event class */
    static class OutputEvent extends Event
    {
        private static final long serialVersionUID = 1L;
        Object dataSource_;
        String timestamp_;
        String threadInfo_;

        OutputEvent(Debug source, int id)
        {
            super(source, id);
        }

        OutputEvent(Debug source, int id, Object data)
        {
            super(source, id, data);
        }

        OutputEvent(Debug source, int id, Object msg, Object data, String timestamp, String threadInfo)
        {
            super(source, id, data);
            dataSource_ = msg;
            timestamp_ = timestamp;
            threadInfo_ = threadInfo;
        }

        final Object getDataSource()
        {
            return dataSource_;
        }

        final String getTimestamp()
        {
            return timestamp_;
        }

        final String getThreadInfo()
        {
            return threadInfo_;
        }
    }

    static class OutputEventDispatcher implements IEventDispatcher
    {
        @Override
        public final void dispatchEvent(Object event)
        {
            // Every event id other than PRINTLN and PRINT is treated as a flush.
            OutputEvent oe = (OutputEvent)event;

            if(EVENT_TYPE_PRINTLN == oe.getId())
            {
                ((Debug)oe.getSource()).println(oe.getDataSource(), oe.getData(), oe.getTimestamp(), oe.getThreadInfo());
            }
            else if(EVENT_TYPE_PRINT == oe.getId())
            {
                ((Debug)oe.getSource()).print(oe.getData());
            }
            else
            {
                ((Debug)oe.getSource()).debugWriter().flush();
            }
        }
    }
}
