/*
 * Marks a TCP connection backed by an NIO SocketChannel and gives access to that channel.
 */
package com.zalrizo.protocol.sockets.nio;

import com.zalrizo.protocol.sockets.ITCPConnection;

import java.nio.channels.SocketChannel;

/**
 * INIOConnection interface definition.
 */
public interface INIOConnection extends ITCPConnection
{
    public SocketChannel getChannel();
}
