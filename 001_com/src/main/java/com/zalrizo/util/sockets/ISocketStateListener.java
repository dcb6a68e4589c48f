package com.zalrizo.util.sockets;

/**
 * Listener of socket state changes
 *
 */
public interface ISocketStateListener {

	/**
	 * Notifies that the socket was closed
	 * @param port
	 */
	void onClose(int port);
}
