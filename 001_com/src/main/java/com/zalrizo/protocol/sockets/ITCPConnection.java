package com.zalrizo.protocol.sockets;

import com.zalrizo.protocol.IStreamBasedConnection;

import java.net.Socket;

/**
 * <p>
 * Description: This interface includes the methods specific for TCP connection based on {@link java.net.Socket
 * socket}
 * </p>
 * 
 */
public interface ITCPConnection extends IStreamBasedConnection {

	/**
	 * @return the {@link java.net.Socket Socket} object bound to the connection
	 */
	public Socket getSocket();

}
