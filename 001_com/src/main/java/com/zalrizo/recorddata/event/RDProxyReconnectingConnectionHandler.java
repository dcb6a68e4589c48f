/*
 * Tracks whether the event broker connection is down and triggers reconnection of the record
 * facility proxies when it comes back. The broker callbacks onDisconnect and
 * onConnectionEstablished both go through setDown, which logs the transition and acts on it.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.IESConnectionHandler;
import com.zalrizo.util.GlobalSystem;

import java.util.concurrent.atomic.AtomicBoolean;

public class RDProxyReconnectingConnectionHandler implements IESConnectionHandler
{
    /**
     * Starts as up, so a first onConnectionEstablished without an earlier disconnect reconnects
     * nothing.
     */
    private AtomicBoolean down = new AtomicBoolean(false);

    public void setDown(boolean down)
    {
        // getAndSet swaps atomically, so when two up calls race after a disconnect only one of
        // them sees true as the old value and reconnects. Repeated up calls or repeated down calls
        // see no transition.
        boolean oldDown = this.down.getAndSet(down);

        GlobalSystem.getLogFacility().debug().write(
                String.format("RDProxyReconnectingConnectionHandler@%x.setDown: %s -> %s",
                              System.identityHashCode(this),
                              oldDown,
                              down));

        // reconnect proxies only on a down -> up transition
        if (oldDown && !down)
            GlobalSystem.reconnectRecordFacilityProxies();
    }

    public void onConnectionEstablished(ESEventBrokerProxy eventBrokerProxy)
    {
        GlobalSystem.getLogFacility().debug().write(
                String.format("RDProxyReconnectingConnectionHandler@%x.onConnectionEstablished(%s:%s)",
                              System.identityHashCode(this),
                              eventBrokerProxy.getName(),
                              eventBrokerProxy.getProperties()));

        setDown(false);
    }

    public void onDisconnect(String reason)
    {
        GlobalSystem.getLogFacility().debug().write(
                String.format("RDProxyReconnectingConnectionHandler@%x.onDisconnect(%s)",
                              System.identityHashCode(this),
                              reason));

        setDown(true);
    }
}
