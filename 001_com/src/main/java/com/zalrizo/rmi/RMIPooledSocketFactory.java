/*
 * Installs a process-wide RMI socket factory that sends both client and server sockets through
 * SocketFactoryManager's pool, which the constructor first initializes from the given
 * configuration.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class RMIPooledSocketFactory extends RMISocketFactory {

	/**
	 * Synchronized so two threads cannot both see no factory and both try to install one; the JDK
	 * allows the global RMI socket factory to be set only once, so later calls are no-ops.
	 */
	public synchronized static void initialize(XMLData configInfo)  throws IOException {        

		if( null == RMISocketFactory.getSocketFactory() ) {            
			RMIPooledSocketFactory factory = new RMIPooledSocketFactory ( configInfo );            
			RMISocketFactory.setSocketFactory( factory );        
		}
	}

	private RMIPooledSocketFactory(XMLData configInfo) throws IOException, BadConfigInfoException{
		SocketFactoryManager.initializeSocketPool(configInfo);
	}

	//create client socket
	public Socket createSocket(String host, int port) throws IOException	{
		InetAddress destAddr = InetAddress.getByName(host);        	
		return SocketFactoryManager.createClientSocket(destAddr, port, GlobalSystem.getLocalHost(), 0);
	}

	//create server socket
	public ServerSocket createServerSocket(int port) throws IOException{        
		// Server sockets get a backlog of 50 and are bound to GlobalSystem's local host.
		return  SocketFactoryManager.createServerSocket(port, 50, GlobalSystem.getLocalHost());   
	}	
}
