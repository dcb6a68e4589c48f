package com.zalrizo.util.sockets;

import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Interface of the socket factory to allow different behaviour
 *
 */
public interface ISocketFactory {

	/**
	 * Creates socket using passed configuration data.
	 * @param socketConfigurationData XML configuration element containing parameters specification
	 * @return the created socket
	 * @throws IOException if IOException occurs.
	 */
    public Socket createSocket(XMLData socketConfigurationData) throws IOException;

    /**
     * Creates socket and starts listener on the given port according to the
     * configuration data
     *
     * @param socketConfigurationData XML configuration element containing parameters specification
     * @return ServerSocket created to the given port and listener waiting for connections
     * @throws IOException if IOException occurs.
     */
    public ServerSocket createServerSocket(XMLData socketConfigurationData) throws IOException;

    /**
     * Sets different parameters of an accepted socket
     *
     * @param newSocket New socket which will need parameters set
     * @param socketConfigurationData XML configuration element containing parameters specification.
     */
    public void setAcceptedSocketParameters(Socket newSocket, XMLData socketConfigurationData) throws IOException;
}
