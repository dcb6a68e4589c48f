/*
 * Opens client TCP sockets with a connect timeout, optionally binding a local address and port
 * first. The public overloads only turn host or address arguments into socket addresses. connect
 * does the work: it applies socket options read from system properties under the prefix
 * TimeoutSocketFactory, then binds and connects, and closes the socket on any failure.
 */
package com.zalrizo.util.sockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TimeoutSocketFactory {
    private static final String propertyPrefix = "TimeoutSocketFactory";

    public static Socket createSocket(String host, int port, int timeout) throws IOException {
        // A null host becomes the loopback address, which InetAddress.getByName(null) returns.
        return connect(host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(InetAddress.getByName(null), port), null, timeout);
    }

    public static Socket createSocket(InetAddress inetAddress, int port, int timeout) throws IOException {
        // Unlike the host overloads, a null address is passed on as null. Socket.connect then
        // rejects it with IllegalArgumentException, which connect rethrows as IOException.
        return connect(inetAddress != null ? new InetSocketAddress(inetAddress, port) : null, null, timeout);
    }

    public static Socket createSocket(String host, int port, InetAddress localhost, int localPort, int timeout) throws IOException {
        return connect(host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(InetAddress.getByName(null), port),
                new InetSocketAddress(localhost, localPort), timeout);
    }

    public static Socket createSocket(InetAddress inetAddress, int port, InetAddress localhost, int localPort, int timeout) throws IOException {
        return connect(inetAddress != null ? new InetSocketAddress(inetAddress, port) : null,
                new InetSocketAddress(localhost, localPort), timeout);
    }

    private static Socket connect(SocketAddress remoteAddress, SocketAddress localAddress, int timeout) throws IOException {
        Socket socket = null;

        try {
            socket = new Socket();
            // Options such as SO_LINGER and TCP_NODELAY are set before bind and connect, so they
            // are in place before the connection opens.
            SocketUtils.setSocketParameters(socket, propertyPrefix);

            if (localAddress != null)
                socket.bind(localAddress);

            // The timeout is in milliseconds. Zero waits without limit, and a timeout that runs
            // out throws SocketTimeoutException.
            socket.connect(remoteAddress, timeout);
            return socket;

        } catch (IOException e) {
            // Closing here keeps a failed bind or connect from leaving the socket and its local
            // port open.
            closeQuietly(socket);
            throw e;
        }
        catch (Exception e) {
            closeQuietly(socket);
            // Unchecked failures, such as IllegalArgumentException for a null remote address, are
            // wrapped so that callers see only IOException.
            throw new IOException(e);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null)
                socket.close();
        }
        catch(IOException ex) {
            //ignore
        }
    }
}
