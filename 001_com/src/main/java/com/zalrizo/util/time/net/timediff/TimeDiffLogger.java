/*
 * Writes log lines to standard output, each prefixed with the wall-clock time and the microseconds
 * elapsed since this class was loaded, followed by the arguments concatenated without separators.
 */
package com.zalrizo.util.time.net.timediff;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Poor man's logger.
 */
final class TimeDiffLogger
{
    private static final long startNanos = System.nanoTime();


    static void log(Object... args)
    {
        // A null or empty argument list prints nothing at all, not even the prefix.
        if (args == null || args.length < 1)
            return;

        System.out.println(
                makeLogRecord(System.currentTimeMillis(), startNanos, System.nanoTime(), args));
    }


    static String makeLogRecord(long currentTimeMillis, long startNanos, long nanoTimeNow,
            Object[] args)
    {
        StringBuilder sb = new StringBuilder();
        // For the elapsed part, a nanoTime difference of 2,500,000 ns divided by 1000 prints as
        // "+2500".
        sb
            .append("[")
            .append(TimeDiffDateFormatter.formatTimemillis(currentTimeMillis))
            .append(" +")
            .append((nanoTimeNow - startNanos) / 1000)
            .append("] ");

        for (Object arg : args)
        {
            // A Throwable contributes its full stack trace rather than its toString().
            if (arg instanceof Throwable)
            {
                StringWriter stringWriter = new StringWriter();
                PrintWriter writter = new PrintWriter(stringWriter);
                ((Throwable) arg).printStackTrace(writter);
                writter.flush();
                sb.append(stringWriter.toString());
            }
            else
                sb.append(String.valueOf(arg));
        }

        return sb.toString();
    }
}
