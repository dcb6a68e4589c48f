package com.zalrizo.util.log;

import java.util.Arrays;

/**
 * One output channel of a log facility. The id argument names the source of a message, the
 * output level filters it, and the format forms take MessageFormat patterns.
 */
public interface ILogger {
    public int getOutputLevel();

    public void setOutputLevel(int outputLevel);

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public void write(Object id, int outputLevel, Object messageText, boolean alsoToStandardOutput);

    public void write(Object id, Object messageText, boolean alsoToStandardOutput);

    public void write(Object id, int outputLevel, Object messageText);

    public void write(Object id, Object messageText);

    public void write(int outputLevel, Object messageText, boolean alsoToStandardOutput);

    public void write(Object messageText, boolean alsoToStandardOutput);

    public void write(int outputLevel, Object messageText);

    public void write(Object messageText);

    public void write(Object messageText, long timestamp);

    /**
     * args fill the {0}, {1} ... placeholders of the pattern. For example, "took {0} ms" with { 42
     * } gives "took 42 ms".
     */
    public void write(Object id, int outputLevel, String format, Object[] args, boolean alsoToStandardOutput);

    public void write(Object id, String format, Object[] args, boolean alsoToStandardOutput);

    public void write(Object id, int outputLevel, String format, Object[] args);

    public void write(Object id, String format, Object[] args);

    public void write(int outputLevel, String format, Object[] args, boolean alsoToStandardOutput);

    public void write(String format, Object[] args, boolean alsoToStandardOutput);

    public void write(String format, Object[] args);

    public void write(int outputLevel, String format, Object[] args);

    /**
     * isForcedlyQueued asks for the line to go through the output queue.
     */
    public void writeAdv(Object id, int outputLevel, Object messageText, boolean alsoToStandardOutput, boolean isForcedlyQueued);

    public void writeAdv(Object id, int outputLevel, String format, Object[] args, boolean alsoToStandardOutput, boolean isForcedlyQueued);

    public void flush();

    /**
     * Writes the parts one after another with no separator, e.g. write("session ", name, " opened").
     * A leading Integer is the output level of the message, as in write(2, "text ", value).
     */
    public default void write(Object... parts) {
        // A lone Integer is written as the message, because a level needs something after it. The
        // (Object) casts pass the array as a single message; without them, the else branch would
        // resolve back to this varargs method and recurse.
        if (parts.length > 1 && parts[0] instanceof Integer)
            write(((Integer) parts[0]).intValue(), (Object) Arrays.copyOfRange(parts, 1, parts.length));
        else
            write((Object) parts);
    }
}
