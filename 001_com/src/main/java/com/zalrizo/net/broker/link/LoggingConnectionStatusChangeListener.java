/*
 * Turns connection changes into log lines under the "Connection" tag, choosing the log level by
 * the down flag.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.GlobalSystem;

/**
 * Logs each change of a link's connection.
 */
public class LoggingConnectionStatusChangeListener implements IConnectionStatusChangeListener
{
    public void connectionStatusChanged(ICommunicationLink oldie, ICommunicationLink newbie, boolean down)
    {
        // When down, only the old link is logged, as a warning; otherwise the new link is logged
        // as info, with the replaced link added only when it is not null.
        if (down)
            GlobalSystem.getLogFacility().warning().write("Connection", "down <" + oldie + ">");
        else
            GlobalSystem.getLogFacility().info().write("Connection", "up <" + newbie + ">" + (oldie != null ? " was <" + oldie + ">" : ""));
    }
}
