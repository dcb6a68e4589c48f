/*
 * Reads the time-diff settings from a Properties object, falling back to an empty server address,
 * port 20001 and a 2000 ms period.
 */
package com.zalrizo.util.time.net.timediff;

import java.util.Properties;

final class TimeDiffConfig
{
    public static final String PROP_SERVER_ADDRESS = "serverAddress";

    public static final String PROP_PORT = "port";
    public static final int DFLT_PORT = 20001;

    /**
     * The period is read from the property periodInMillis.
     */
    public static final String PROP_PERIOD_MILLIS = "periodInMillis";
    public static final int DFLT_PERIOD_MILLIS = 2 * 1000;

    private final Properties properties;

    TimeDiffConfig(Properties properties)
    {
        this.properties = properties;
    }

    String getServerAddress()
    {
        return this.properties.getProperty(PROP_SERVER_ADDRESS, "");
    }

    int getPort()
    {
        return getIntProperty(PROP_PORT, DFLT_PORT);
    }

    int getPeriodMillis()
    {
        return getIntProperty(PROP_PERIOD_MILLIS, DFLT_PERIOD_MILLIS);
    }

    /**
     * Missing or unparsable values yield dflt: with -Dport=abc, parseInt fails and getPort returns
     * 20001.
     */
    private int getIntProperty(String propName, int dflt)
    {
        String p = this.properties.getProperty(propName, String.valueOf(dflt));
        try
        {
            return Integer.parseInt(p);
        }
        catch (Throwable t)
        {
            // Ignore and return the default.
        }

        return dflt;
    }
}
