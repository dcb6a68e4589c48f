package com.zalrizo.ipc.channels;

/**
 * Callback a channel server uses to hand over each accepted channel.
 */
public interface IChannelServerListener
{

    /**
     * Raised when a new channel is accepted by the server.
     */
    void onNewChannel(IPCChannel channel);
}
