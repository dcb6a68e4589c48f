/*
 * Creates ordinary, unencrypted TCP client sockets, server sockets and multicast sockets from
 * configuration, using the inherited getters with the factory's defaults as fallbacks. Client
 * sockets connect under a connect timeout before their socket parameters are applied.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class PlainSocketFactory extends AbstractSocketFactory implements ISocketFactory
{
    PlainSocketFactory()
    {
        super();
    }

    /**
     * @param socketData
     */
    PlainSocketFactory(XMLData socketData)
    {
        super(socketData);
    }

    /**
     * Method createSocket
     * @param socketData
     * @return
     * @throws IOException
     */
    @Override
    public Socket createSocket(XMLData socketData) throws IOException
    {
        // The connection is made inside TimeoutSocketFactory with the configured connect timeout,
        // so setSocketParameters runs on an already connected socket.
        Socket result = TimeoutSocketFactory.createSocket(
                getRemoteHost(socketData, defaultRemoteHost_), 
                getRemotePort(socketData, defaultRemotePort_),
                getLocalHost(socketData, defaultLocalHost_),
                getLocalPort(socketData, defaultLocalPort_),
                getConnectTimeout(socketData, defaultConnectTimeout_)
            );

        setSocketParameters(result, socketData, false);
        return result;
    }

    /**
     * Method createMulticastSocket
     * @param socketData
     * @return
     * @throws IOException
     */
    public MulticastSocket createMulticastSocket(XMLData socketData) throws IOException
    {
        // Created unbound by passing a null address, so SO_REUSEADDR can be set before bind and
        // several sockets on this host can share the multicast port.
        MulticastSocket result = new MulticastSocket((SocketAddress) null);
        result.setReuseAddress(true);
        InetAddress localAddr = getLocalHost(socketData, defaultLocalHost_);
        int localPort = getLocalPort(socketData, defaultLocalPort_);
        result.bind( new InetSocketAddress(localAddr, localPort) );
        // The configured remote host is used as the multicast group to join.
        InetAddress group = getRemoteHost(socketData, defaultRemoteHost_);
        result.joinGroup(group);
        return result;
    }

    /**
     * Method createServerSocket
     * @param socketData
     * @return
     * @throws IOException
     */
    @Override
    public ServerSocket createServerSocket(XMLData socketData) throws IOException
    {
        // This constructor binds immediately, so the server parameters are applied only after the
        // socket is bound.
        ServerSocket result = new ServerSocket(getServerPort(socketData, defaultServerPort_), getServerBacklog(socketData, defaultServerBackLog_), getServerHost(socketData, defaultServerHost_));
        setServerSocketParameters(result, socketData);
        return result;
    }
}
