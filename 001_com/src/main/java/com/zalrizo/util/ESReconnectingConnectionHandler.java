package com.zalrizo.util;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.IESConnectionEstablishedHandler;
import com.zalrizo.eventsrvc.IESDisconnectHandler;
import com.zalrizo.report.RPTReportManagerRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks whether the event service connection is down. When the connection comes
 * back up, all report managers and record facility proxies are reconnected.
 */
public class ESReconnectingConnectionHandler implements IESConnectionEstablishedHandler, IESDisconnectHandler
{
    /**
     * Shared by every handler instance, so it holds one connection state for the whole process.
     */
    private static AtomicBoolean down = new AtomicBoolean(false);

    public static boolean isDown()
    {
        return down.get();
    }

    /**
     * Sets the connection state. When the state changes from down (true) to up (false),
     * the report managers and the record facility proxies are reconnected.
     *
     * @param newDown whether the connection is now down
     */
    public static void setDown(boolean newDown)
    {
        // getAndSet reads and writes atomically, so only one caller sees the down-to-up change and
        // reconnects.
        boolean wasDown = down.getAndSet(newDown);
        GlobalSystem.getLogFacility().debug().write(String.format("ESReconnectingConnectionHandler.setDown: %s -> %s", wasDown,
                                                                  newDown));
        // Reconnection runs only on a real recovery; repeated "up" events do nothing.
        if (wasDown && !newDown)
        {
            RPTReportManagerRegistry.reconnectToAllReportManagers();
            GlobalSystem.reconnectRecordFacilityProxies();
        }
    }

    @Override
    public void onConnectionEstablished(ESEventBrokerProxy eventBrokerProxy)
    {
        GlobalSystem.getLogFacility().debug().write(String.format("ESReconnectingConnectionHandler.onConnectionEstablished(%s:%s)",
                                                                  eventBrokerProxy.getName(), eventBrokerProxy.getProperties()));
        setDown(false);
    }

    @Override
    public void onDisconnect(String reason)
    {
        GlobalSystem.getLogFacility().debug().write(String.format("ESReconnectingConnectionHandler.onDisconnect(%s)", reason));
        setDown(true);
    }

}
