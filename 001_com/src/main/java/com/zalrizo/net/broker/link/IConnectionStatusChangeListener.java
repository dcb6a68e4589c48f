package com.zalrizo.net.broker.link;

/**
 * Connection status changes => notify the listener.
 */
public interface IConnectionStatusChangeListener
{
    /**
     * @param oldie the previous link
     * @param newbie the new link
     * @param down whether the old link went down (true) or the new link came up (false)
     */
    void connectionStatusChanged(ICommunicationLink oldie, ICommunicationLink newbie, boolean down);
}
