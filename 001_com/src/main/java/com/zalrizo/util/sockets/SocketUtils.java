package com.zalrizo.util.sockets;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Static helpers for reading port settings from XML and applying socket options from system
 * properties.
 */
public final class SocketUtils {
    private SocketUtils() {
    }

    public static final String SOCKET_PARAMETER_TCP_NODELAY = "TCP_NODELAY";
    public static final String SOCKET_PARAMETER_SO_LINGER = "SO_LINGER";
    public static final String SOCKET_PARAMETER_SO_KEEPALIVE = "SO_KEEPALIVE";
    public static final String SOCKET_PARAMETER_SO_TIMEOUT = "SO_TIMEOUT";

    /**
     * Extracts local port to connect on from xmlData.
     * value of port is taken from attribute 'clientLocalPort'.
     * If no such value then default value is returned.
     * Substitution is always applied to the attribute value.
     *
     * @param xmlData      xml data with (or without) configuration
     * @param defaultValue default value to return if no value found
     * @return port number to be used.
     */
    public static int getLocalPort(XMLData xmlData, int defaultValue) {
        return xmlData.getAttributeIntValueSubst("clientLocalPort", defaultValue);
    }

    /**
     * Sets constructed port number to the xmlData
     *
     * @param xmlData xml data to be updated with constructed port number as 'clientLocalPort' attribute
     * @param port    constructed port number
     */
    public static void setLocalPort(XMLData xmlData, int port) {
        xmlData.setAttributeValue("clientLocalPort", String.valueOf(port));
    }

    /**
     * Clears previously set local port
     *
     * @param xmlData xml data with set local port
     */
    public static void clearLocalPort(XMLData xmlData) {
        xmlData.removeAttribute("clientLocalPort");
    }

    /**
     * Extracts remote port to connect to from xmlData.
     * value of port is taken first from attribute 'clientRemotePort', then from 'port'.
     * If no such value then default value is returned.
     * Substitution is always applied to the attribute value.
     *
     * @param xmlData      xml data with (or without) configuration
     * @param defaultValue default value to return if no value found
     * @return port number to be used.
     */
    public static int getRemotePort(XMLData xmlData, int defaultValue) {
        // "port" is read first and used as the default for the more specific attribute, so
        // "clientRemotePort" wins when both are present.
        int port = xmlData.getAttributeIntValueSubst("port", defaultValue);
        return xmlData.getAttributeIntValueSubst("clientRemotePort", port);
    }

    /**
     * Extracts server port from xmlData.
     * value of port is taken first from attribute 'serverPort', then from 'port'.
     * If no such value then default value is returned.
     * Substitution is always applied to the attribute value.
     *
     * @param xmlData      xml data with (or without) configuration
     * @param defaultValue default value to return if no value found
     * @return port number to be used.
     */
    public static int getServerPort(XMLData xmlData, int defaultValue) {
        // As with the remote port, "serverPort" overrides "port", which in turn overrides
        // defaultValue.
        int port = xmlData.getAttributeIntValueSubst("port", defaultValue);
        return xmlData.getAttributeIntValueSubst("serverPort", port);
    }

    /**
     * Sets server port number to the xmlData
     *
     * @param xmlData xml data to be updated with port number as 'serverPort' attribute
     * @param port    server port number
     */
    public static void setServerPort(XMLData xmlData, int port) {
        xmlData.setAttributeValue("serverPort", String.valueOf(port));
    }

    /**
     * Clears previously set server port
     *
     * @param xmlData xml data with set server port
     */
    public static void clearServerPort(XMLData xmlData) {
        xmlData.removeAttribute("serverPort");
    }

    /**
     * Parses address in the form "host:port".
     *
     * @param address address string
     * @return socket address
     */
    public static SocketAddress socketAddressFromString(String address) {
        // The split is at the first colon, so an IPv6 literal will not parse. With no colon,
        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException. Example:
        // "db1:5432" gives host "db1" and port 5432.
        int separatorIndex = address.indexOf(":");
        String host = address.substring(0, separatorIndex);
        int port = Integer.parseInt(address.substring(separatorIndex + 1));
        return new InetSocketAddress(host, port);
    }

    public static String getSocketInfo(Socket socket) {
        String receiveBufferSize = "cannot get it";
        String sendBufferSize = "cannot get it";
        String tcpNoDelay = "cannot get it";
        // Each value keeps "cannot get it" if it or an earlier getter throws, because one
        // exception skips the remaining reads.
        try {
            receiveBufferSize = String.valueOf(socket.getReceiveBufferSize());
            sendBufferSize = String.valueOf(socket.getSendBufferSize());
            tcpNoDelay = String.valueOf(socket.getTcpNoDelay());
        } catch (IOException e) {
            //ignore
        }
        return "SocketInfo[localPoint=" + socket.getLocalSocketAddress() + ", remotePoint="
                + socket.getRemoteSocketAddress() + ", tcpNoDelay=" + tcpNoDelay + ", sendBufferSize=" + sendBufferSize
                + ", receiveBufferSize=" + receiveBufferSize + "]";
    }

    /**
     * Applies socket parameters read from system properties named "&lt;prefix&gt;.&lt;parameter&gt;".
     * SO_LINGER value -1 disables lingering.
     *
     * @param socket socket to configure
     * @param prefix system property prefix
     * @throws SocketException if a parameter cannot be set
     */
    public static void setSocketParameters(Socket socket, String prefix) throws SocketException {
        // Does nothing for a null socket or an empty prefix. Each option is applied only when its
        // property exists.
        if (socket != null && !UtilityFunctions.isEmpty(prefix)) {
            String tcpNoDelay = System.getProperty(prefix + "." + SOCKET_PARAMETER_TCP_NODELAY);
            if (tcpNoDelay != null)
                socket.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));

            // Integer.MIN_VALUE marks the property as absent; a value that does not parse as an
            // integer is also treated as absent by Integer.getInteger.
            int soLinger = Integer.getInteger(prefix + "." + SOCKET_PARAMETER_SO_LINGER, Integer.MIN_VALUE);
            if (soLinger != Integer.MIN_VALUE) {
                if (soLinger == -1)
                    socket.setSoLinger(false, 0);
                else
                    socket.setSoLinger(true, soLinger);
            }

            String keepAlive = System.getProperty(prefix + "." + SOCKET_PARAMETER_SO_KEEPALIVE);
            if (keepAlive != null)
                socket.setKeepAlive(Boolean.parseBoolean(keepAlive));

            int soTimeout = Integer.getInteger(prefix + "." + SOCKET_PARAMETER_SO_TIMEOUT, Integer.MIN_VALUE);
            if (soTimeout != Integer.MIN_VALUE)
                socket.setSoTimeout(soTimeout);
        }
    }
}
