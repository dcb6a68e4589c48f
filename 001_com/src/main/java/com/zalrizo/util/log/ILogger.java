package com.zalrizo.util.log;

/**
 * One output channel of a log facility. The id argument names the source of a message, the
 * output level filters it, and the format forms take MessageFormat patterns.
 */
public interface ILogger
{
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

    public void write(Object id, int outputLevel, String format, Object[] args, boolean alsoToStandardOutput);

    public void write(Object id, String format, Object[] args, boolean alsoToStandardOutput);

    public void write(Object id, int outputLevel, String format, Object[] args);

    public void write(Object id, String format, Object[] args);

    public void write(int outputLevel, String format, Object[] args, boolean alsoToStandardOutput);

    public void write(String format, Object[] args, boolean alsoToStandardOutput);

    public void write(String format, Object[] args);

    public void write(int outputLevel, String format, Object[] args);

    public void writeAdv(Object id, int outputLevel, Object messageText, boolean alsoToStandardOutput, boolean isForcedlyQueued);

    public void writeAdv(Object id, int outputLevel, String format, Object[] args, boolean alsoToStandardOutput, boolean isForcedlyQueued);

    public void flush();
}
