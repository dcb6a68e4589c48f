package com.zalrizo.net.broker.link;

/**
 * Connection status changes => notify the listener.
 */
public interface IConnectionStatusChangeListener
{
    /**
     * @param oldie the previous link
     * @param newbie the new link
     * @param othersOnline whether others are online
     */
    void connectionStatusChanged(ICommunicationLink oldie, ICommunicationLink newbie, boolean othersOnline);
}
