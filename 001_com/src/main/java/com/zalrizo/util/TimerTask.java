/*
 * Base for timer tasks that runs the subclass's onTimerEvent inside a catch-all, so any exception
 * or error goes to handleError instead of escaping run. By default a failing task is also
 * cancelled, so it does not run again.
 */
package com.zalrizo.util;

import java.io.PrintWriter;
import java.io.Writer;

public abstract class TimerTask extends java.util.TimerTask
{
    protected TimerTask()
    {
        this(null, DEFAULT_CANCEL_ON_ERROR);
    }
    protected TimerTask(Writer anErrorWriter)
    {
        this(anErrorWriter, DEFAULT_CANCEL_ON_ERROR);
    }
    protected TimerTask(boolean aCancelOnError)
    {
        this(null, aCancelOnError);
    }
    protected TimerTask(Writer anErrorWriter, boolean aCancelOnError)
    {
        errorWriter = anErrorWriter;
        cancelOnError = aCancelOnError;
    }
    public final void run()
    {
        try
        {
            onTimerEvent();
        } catch(Throwable exp)
        {
            // Cancels before handling, so the task is cancelled even if handleError itself throws.
            if(cancelOnError)
                cancel();
            handleError(exp);
        }
    }
    protected abstract void onTimerEvent();
    /**
     * Prints the stack trace to the writer given at construction, or writes to the global error
     * log when there is none.
     */
    protected void handleError(Throwable exp)
    {
        if(errorWriter != null)
            exp.printStackTrace(new PrintWriter(errorWriter, true));
        else
            GlobalSystem.getLogFacility().error().write(exp);
    }

    private Writer errorWriter;

    private boolean cancelOnError;
    private static final boolean DEFAULT_CANCEL_ON_ERROR = true;
}
