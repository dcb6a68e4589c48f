package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESEventBrokerProxyManager;
import com.zalrizo.eventsrvc.ESUtils;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBrokerConnector;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Socket connector of an event broker. It listens on a single server socket in its own
 * thread and creates a proxy for each adjacent event broker that connects, and it also
 * initiates connections to adjacent event brokers.
 */
public class ESSocketEventBrokerConnector implements IESEventBrokerConnector, Runnable {

	/**
	 * The socket implementation of the connector is identified via this constant.
	 */
	public static final String KIND = "SOCKETS";
	
	private IESAddressTranslator addressTranslator;
	
	private boolean useHostNameForConnectorAddress;
	
	/**
	 * The event broker proxy manager manages connections to adjacent event brokers.
	 */
	private ESEventBrokerProxyManager	proxyManager;
		
	/**
	 * Time defined by the system administrator to limit the amount of time to get this
	 * event broker connected to the network of event brokers.
	 */
	private long timeAllowedToEstablishConnection;
	
	/**
	 * Time defined by the system administrator to limit the amount of time that any one connection attempt 
	 * will wait for an adjacent event broker to reply.
	 */
	private long  timeAllowedPerConnectionAttempt;
	
	/**
	 * The adapter template defines features of the adapters that will be used to talk to 
	 * all adjacent event brokers of this one.
	 */
	private XMLData adapterTemplate;

	/**
	 * The configuration data.
	 */
	private XMLData config;
	
	private ServerSocket serverSocket;
	private Thread connectorThread;
	
	public ESSocketEventBrokerConnector(ESEventBrokerProxyManager mgr, XMLData cfg) {
		
		this.proxyManager = mgr;
		this.config = cfg;
		this.adapterTemplate = this.config.getDocumentPart("AdapterTemplate", false);
		this.timeAllowedToEstablishConnection = this.config.getAttributeLongValue("timeAllowedToEstablishConnection");
		this.timeAllowedPerConnectionAttempt = this.config.getAttributeLongValue("timeAllowedPerConnectionAttempt");
		String impl = cfg.getAttributeStringValue(IESAddressTranslator.CFG_ADDRESS_TRANSLATOR_IMPL, null);
		
		// If the translator cannot be built, an error is logged and addressTranslator stays null,
		// so it is passed on as null.
		if (null != impl) {
			addressTranslator = (IESAddressTranslator) UtilityFunctions.instantiateObject(impl, 
								new Class<?>[] {XMLData.class}, 
								new Object[] {cfg});
			
			if (null == addressTranslator) {
				EventService.getLogFacility().error().write("Unable to create address translator of impl=" + impl);
			}
		}
		
		try {
			// Listening starts inside the constructor; if it fails, construction fails with
			// IllegalStateException.
			startListening();
		} catch (Exception x) {
			
			EventService.getLogFacility().error().write(x);
			throw new IllegalStateException(proxyManager.getLocalEventBroker().getName() + " failed to initialized connector because " + x.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final long getTimeAllowedToEstablishConnection() {
		return timeAllowedToEstablishConnection;
	}
	
	public final long getTimeAllowedPerConnectionAttempt() {
		return timeAllowedPerConnectionAttempt;
	}
	
	private final boolean isRunning() {
		return connectorThread != null;
	}

	public final void disconnect() {
		
		// The first check is made without the lock; the second, under the lock, makes only one
		// caller close the socket.
		if (isRunning()) {
			
			synchronized(this) {
				
				if (isRunning()) {
					// Clearing the thread first ends the run() loop; closing the socket then wakes
					// a blocked accept().
					connectorThread = null;
	
					EventService.getLogFacility().info().write(proxyManager.getLocalEventBroker().getName() + " connector is disconnecting from the network.");
					
					try {
						serverSocket.close();
					} catch (IOException x) {
						EventService.getLogFacility().warning().write(x);
					}
					
					this.serverSocket = null;
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final String getType() {
		return KIND;
	}
	
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		
		try {
			// Runs until disconnect() clears connectorThread; an exception from accept() other
			// than a timeout, including the one from the closed socket, ends the loop.
			while  (isRunning()) {
				
				// This should block until some adjacent event broker connects...
				Socket newConnection;
				try {
					newConnection = serverSocket.accept();
				} catch (SocketTimeoutException x) {
					continue;
				}

				// the accepted socket takes the socket parameters of the configuration
				SocketFactoryManager.setAcceptedSocketParameters(newConnection,config);
				
				// A failure on one incoming connection is logged and the loop goes on accepting
				// others.
				try {
					@SuppressWarnings("unused")
					ESSocketEventBrokerProxy newProxy = new ESSocketEventBrokerProxy(newConnection, 
														proxyManager.getLocalEventBroker(), 
														adapterTemplate.clone(),  
														addressTranslator, 
														useHostNameForConnectorAddress);
				} catch (Exception x) {
					
					EventService.getLogFacility().error().write(new Object[] {
						proxyManager.getLocalEventBroker().getName(),
						" received failed connection attempt from ", 
						useHostNameForConnectorAddress ? newConnection.getInetAddress() : newConnection.getInetAddress().getHostAddress(), ":", new Integer(newConnection.getPort()), 
						" on ", 
						useHostNameForConnectorAddress ? newConnection.getLocalAddress() : newConnection.getLocalAddress().getHostAddress(), ":", new Integer(newConnection.getLocalPort()),
						"\n", x
					});
						
				}
			}
			
		} catch (IOException x) {
			EventService.getLogFacility().error().write(x);
		
		} catch (Exception x) {
			EventService.getLogFacility().error().write(x);
		}

		// Any exit from the loop also releases the server socket.
		disconnect();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final ESEventBrokerProxy connectAdjacentEventBroker(XMLData pv) {
			
		XMLData proxyAdapter = adapterTemplate.clone();
		String proxyName = pv.getAttributeStringValue("name");
		// An existing proxy with the same generated name is removed before a new one is made.
		String adjacentEventBrokerId = proxyManager.generateEventBrokerProxyName(proxyName);
		
		ESEventBrokerProxy newProxy = proxyManager.getEventBrokerProxy(adjacentEventBrokerId);
				
		if (null != newProxy) {
			GlobalSystem.getLogFacility().warning().write("Stale proxy " +  newProxy.getAdjacentEventBrokerName() + " is being removed due to re-connection of " + adjacentEventBrokerId);
			proxyManager.removeAdjacentEventBroker(newProxy);
		}

		XMLData pcv = ESUtils.getAppropriateConnector(pv,KIND);

		// the adapter template is configured with the server address and port of the adjacent event broker
		proxyAdapter.setAttributeValue("clientRemoteAddress", pcv.getAttributeStringValueSubst("serverAddress"));
		proxyAdapter.setAttributeValue("clientRemotePort", pcv.getAttributeStringValueSubst("serverPort"));
		
		try {
			ESSocketEventBrokerProxy tmpProxy = new ESSocketEventBrokerProxy(proxyName, proxyManager.getLocalEventBroker(), proxyAdapter, addressTranslator, useHostNameForConnectorAddress, pv.clone());
			newProxy = tmpProxy;
			// The lock on tmpProxy is needed for wait(), which waits in 1-second steps until the
			// proxy manager init is notified or the link drops.
			synchronized(tmpProxy) {
				tmpProxy.initialize();
			
				try {
					while (!tmpProxy.isNotifiedThatProxyMgrInitComplete()) {
						// The link dropped before init finished, so no proxy is returned.
						if (!tmpProxy.isLinkActive()) return null;
						tmpProxy.wait(1000);
					}
				} catch (InterruptedException x) {
					// fall through to the link check below
				}
			}
			
			// An interrupted wait ends here, and the proxy is returned only if the link is still
			// active.
			if (!tmpProxy.isLinkActive()) {
				newProxy = null;
			}
			
		} catch (Exception x) {
			
			newProxy = null;
			
			EventService.getLogFacility().error().write(x);
		}
		
		return newProxy;
	}
	
	private final void startListening() throws UnknownHostException, IOException {
		
		String address = config.getAttributeStringValueSubst("serverAddress", null);
		InetAddress inetAddress = address != null ? InetAddress.getByName(address) : GlobalSystem.getLocalHost();
		
		// The resolved address is written back so the server socket binds to a concrete host
		// address.
		if (null != inetAddress) config.setAttributeValue("serverAddress", inetAddress.getHostAddress());
		
		int inputPort = config.getAttributeIntValueSubst("serverPort", 0);
		// serverPort is written as a number; port 0 lets the system choose one, and the real port
		// is written back after binding.
		config.setAttributeValue("serverPort", String.valueOf(inputPort));  // in case originally was "0" (commonly the intention)
				
		int backlog = config.getAttributeIntValue("connectionBacklog", 50);
		config.setAttributeValue("connectionBacklog", backlog);
		
		serverSocket = SocketFactoryManager.createServerSocket(config);
		
		int connecterSOTimeout = config.getAttributeIntValue("soTimeout", -1);
		
		// soTimeout of -1 or less keeps the server socket's default timeout.
		if (connecterSOTimeout > -1) {
			serverSocket.setSoTimeout(connecterSOTimeout);
		}
		
		useHostNameForConnectorAddress= config.getAttributeBooleanValue("useHostNameForConnectorAddress", false);
		String actualAddress = useHostNameForConnectorAddress ? UtilityFunctions.getHostName(serverSocket.getInetAddress()) : serverSocket.getInetAddress().getHostAddress();
		// A wildcard bind is not a reachable address, so the local host address is reported
		// instead.
		if (actualAddress.equals("0.0.0.0")) {
			actualAddress = null != GlobalSystem.getLocalHost() ? GlobalSystem.getLocalHost().getHostAddress() :  InetAddress.getLocalHost().getHostAddress();
		}
		
		EventService.getLogFacility().info().write(new Object[] {
			proxyManager.getLocalEventBroker().getName(), 
			" connector is listening on [configured: ",
			inetAddress, ":", "" + inputPort,   
			"; actual: " + actualAddress, ":", "" + serverSocket.getLocalPort(), "]"});
			
		// The actual address and port replace the configured ones so others can connect back.
		config.setAttributeValue("serverAddress", actualAddress);
		config.setAttributeValue("serverPort", String.valueOf(serverSocket.getLocalPort()));
		
		connectorThread = new Thread(this, "EvtBrkr_" + proxyManager.getLocalEventBroker().getId() + " connector");
		// Daemon thread, so the connector does not keep the JVM alive.
		connectorThread.setDaemon(true);
		connectorThread.start();
	}
}
