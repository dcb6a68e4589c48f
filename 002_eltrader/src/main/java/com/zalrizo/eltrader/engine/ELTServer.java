/*
 * Server engine that runs a daemon thread to bind a listening socket, accept connections and
 * create an ELTServerDispatcher for each one. Bind failures are retried. When
 * limitUnidentifiedConnections is non-zero, accepts are throttled to that many per time window,
 * and in evaluation mode the count of connected dispatchers across all running servers is capped.
 * A non-null serverSocket means the server is listening. disconnect clears that field before
 * closing the socket, which is how the accept loop tells a requested stop from a real error.
 * Active servers are tracked in a static list so the cap counts every server engine.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.util.ELTTimeUnit;
import com.zalrizo.util.IEventHandler;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * Server engine that accepts client connections and creates
 * a server dispatcher for each of them.
 */
public class ELTServer extends ELTPeer implements Runnable {

	protected static final String LOCALHOST = "localhost";
    protected static final int MAX_ALLOWED_CONNECTIONS_IN_EVAL_MODE = 5;
	/**
	 * Static list of servers, filled in activate and emptied in deactivate, read by
	 * getNumOfConnectedConnections to count connections over all server engines.
	 */
	private static List<ELTServer> servers = new ArrayList<ELTServer>();

	private int port;
	private ServerSocket serverSocket = null;
	private Thread serverThread;
	private IEventHandler authenticator = null;
    /**
     * Zero turns throttling off; otherwise it is the number of dispatchers allowed per window.
     */
    private int unidentifiedConnectionLimit;
    private long limitWindowMillis;
    
	/**
	 * Creates a server ELTRADER Engine
	 * @param name Name of the engine.
	 * @param engineProperties Configuration of the engine.
	 * @param connectionPropertyManager Manager of the connection properties.
	 * @param engineProxy Proxy of the engine.
	 */
	public ELTServer(String name, XMLData engineProperties, 
				     IELTConnectionPropertyManager connectionPropertyManager, 
				     ELTEngineProxy engineProxy) {

		// 17 is the starting capacity of the dispatcher map.
		super(name, engineProperties, connectionPropertyManager, engineProxy, 17);
		// serverPort takes precedence; -1 means the attribute is absent, and only then is port
		// read.
		port = engineProperties.getAttributeIntValueSubst("serverPort", -1);
		if(port == -1) {
		    port = engineProperties.getAttributeIntValueSubst("port");
		}
		
		unidentifiedConnectionLimit = engineProperties.getAttributeIntegerValue("limitUnidentifiedConnections",0);
		ELTTimeUnit timeUnit; 
		try {
		    // An unknown time-unit attribute is logged and replaced by "min", so a bad value never
		    // stops construction.
		    timeUnit = ELTTimeUnit.valueOfXmlAttr(engineProperties.getAttributeStringValue("limitUnidentifiedConnectionsTimeUnit", "min"));
		} catch (IllegalArgumentException ex) {
		    ELTSystem.getLogFacility().error().write(ex);
		    timeUnit = ELTTimeUnit.valueOfXmlAttr("min");
		}
		// The window is one unit of the configured time unit, for example one minute for "min".
		limitWindowMillis = timeUnit.toMillis();
	}

	@Override
	public void activate() {
		super.activate();
		// The accept thread starts after the base class has activated the dispatchers; the server
		// joins the static list last.
		startRunning();
		servers.add(this);
	}

	@Override
	public void deactivate() {
		// Stops the listener before the base class deactivates the dispatchers and unregisters the
		// process info.
		stopRunning();
		super.deactivate();
		servers.remove(this);
	}

	@Override
	synchronized void forceDeactivate() {
		// Closes the listener first so no new dispatcher is created while the existing ones are
		// force-deactivated.
		disconnect();
		super.forceDeactivate();
	}

	public synchronized void startRunning(){
		serverThread = ELTThreadGroup.createThreadAsDaemon(this, "Engine Server " + getName());
		serverThread.start();
	}

	public synchronized void stopRunning() {	
		try {
			// Waits three seconds before closing the listening socket; an interrupt only cuts the
			// wait short.
			Thread.sleep(3000);
		} catch (InterruptedException ex) {
		}

		disconnect();
		serverThread = null;
	}

	protected void disconnect() {
		if (isConnected()) {
			ServerSocket serverSocket = this.serverSocket;
			// Clearing the field before closing means isConnected() is already false when accept()
			// throws, so run treats the resulting SocketException as a requested stop and does not
			// log it as an error.
			this.serverSocket = null;
			try {
				ELTSystem.getLogFacility().info().write(this.toString(), 0, "Server is disconnecting.");
				serverSocket.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Accepts incoming connections and creates a server dispatcher for each of them.
	 */
	@Override
	public void run() {
		try {
			// Up to four bind attempts, 2.5 s apart: num counts down 3, 2, 1, 0, and a failure at
			// 0 gives up.
			int num = 3;
			do {
				try {
					serverSocket = SocketFactoryManager.createServerSocket(getEngineProperties());
				}catch(BindException ex) {
					if (0==num) {
						ELTSystem.getLogFacility().error().write(this.toString(), 0, ex);
						ELTSystem.getLogFacility().info().write("Server cannot start running. Address " + getAddress() + " either in use or cannot be assigned to the server");
						disconnect();
						return;
					}
					ELTSystem.getLogFacility().warning().write(this.toString(), 0, ex.getMessage() + " - retrying to create server socket for: " + getEngineProperties());
					num--;
					try {Thread.sleep(2500);} catch (InterruptedException ex1) {}
				}
			}while(null==serverSocket);
			
			ELTSystem.getLogFacility().info().write(this.toString(), 0, "Server started.");
			int numberOfAcceptedConnections = 0;
			long startOfKnownLimitWindow = 0;
			final boolean limitedConnectionMode = (unidentifiedConnectionLimit != 0);
			while (isConnected()) {
			    
			    if (limitedConnectionMode) {
    			    // Example: limit 10 with "min"; if ten dispatchers were created within 20 s,
    			    // the thread sleeps about 40 s before resetting the count. If the window has
    			    // already passed, the count resets at once.
    			    if (numberOfAcceptedConnections == unidentifiedConnectionLimit)
    			    {
    			        final long elapsed = System.currentTimeMillis() - startOfKnownLimitWindow;
    			        final long theRest = limitWindowMillis - elapsed; 
    			        if (theRest > 0) {
    			            ELTSystem.getLogFacility().debug().write(2, "Reached the limit of " + unidentifiedConnectionLimit + " accepted connections." + 
    			                    " Falling asleep for " + theRest + " ms.");
                            Thread.sleep(theRest);
    			        }
    			        numberOfAcceptedConnections = 0;
    			    }
			    }

				Socket clientSocket = null;
				try {
					clientSocket = serverSocket.accept();
					SocketFactoryManager.setAcceptedSocketParameters(clientSocket, getEngineProperties());
				}catch(SocketException ex) {
					// While still listening, a socket error is logged and the loop goes on. After
					// disconnect, it is rethrown to end the loop.
					if (isConnected()) {
						ELTSystem.getLogFacility().warning().write(this.toString(), 2, ex);
					}else {
						throw ex;
					}
					continue;
				}

				// In evaluation mode, once the cap of connected dispatchers is reached, the
				// accepted socket is not given a dispatcher.
				if (ELTSystem.isEvaluationMode() && getNumOfConnectedConnections() >= MAX_ALLOWED_CONNECTIONS_IN_EVAL_MODE) {
					ELTSystem.getLogFacility().info().write("The program is running in evaluation mode. At most " + MAX_ALLOWED_CONNECTIONS_IN_EVAL_MODE + " clients are allowed to connect at the same time.");
					continue;
				}
				if(ELTSystem.getLogFacility().info().isEnabled()) {
				    String client = UtilityFunctions.getHostName(clientSocket.getInetAddress()) + ":" + clientSocket.getPort();
					ELTSystem.getLogFacility().info().write(0, getAddress() + " server has accepted client connection from: " + client + '.');
				}

				// create dispatcher (it's automatically started)
				try {
					// The dispatcher starts itself in its constructor. Only dispatchers that were
					// created successfully count toward the throttle, and the first of them stamps
					// the window start.
					new ELTServerDispatcher(this, clientSocket);
					if (limitedConnectionMode) {
					    if (numberOfAcceptedConnections == 0) {
					        startOfKnownLimitWindow = System.currentTimeMillis();
					    }
					    ++numberOfAcceptedConnections;
					    ELTSystem.getLogFacility().debug().write(2,"Server dispatcher #" + numberOfAcceptedConnections + 
							    " (with limit of " + unidentifiedConnectionLimit + ") has been created");
					}
				} catch (IOException ex) {
					ELTSystem.getLogFacility().error().write(ex);
				}
			}
		} catch (SocketException ex) {
			if (isConnected()){
				// The exception was not due to explicit disconnecting.
				ELTSystem.getLogFacility().error().write(this.toString(), 0, ex);
			}

			ELTSystem.getLogFacility().info().write("Server stopped running.");
		} catch (Exception ex) {
			if (isConnected()){
				// The exception was not due to explicit disconnecting.
				ELTSystem.getLogFacility().error().write(this.toString(), 0, ex);
			}

			ELTSystem.getLogFacility().info().write("Server stopped running.");
		} finally {
			// Clears and closes the listener whichever way the loop ended.
			disconnect();
		}
	}

	public final void setAuthenticator(IEventHandler authenticator) {
		this.authenticator = authenticator;
	}

	protected final boolean isConnected() {
		return null != serverSocket;
	}

	public final IEventHandler getAuthenticator() {
		return authenticator;
	}

	@Override
	public final String getConnectionMode() {
		return "server";
	}

	/**
	 * Prints the dispatchers and the address.
	 */
	@Override
	public String toString() {
		return "Server Engine " + super.toString() + "\n" + getAddress();
	}
	
	protected String getAddress() {
	    String address = "Address: ";
	    if ( serverSocket != null ){
	       	// A socket bound to the address whose four bytes are all zero is shown as localhost;
	       	// any other address is shown by its host name.
	       	address += Arrays.equals(serverSocket.getInetAddress().getAddress(), new byte[]{0,0,0,0})? LOCALHOST : UtilityFunctions.getHostName(serverSocket.getInetAddress());
	       	address += ":" + serverSocket.getLocalPort();
	    } else {
	        // Before the socket is bound, or after it is closed, the configured port is shown with
	        // localhost.
	        address = LOCALHOST + ":" + port;
	    }
        return address;
	    
	}
	
	protected int getNumOfConnectedConnections() {
		int numOfConnections = 0;
		// Counts only connected dispatchers. In evaluation mode it stops as soon as the cap is
		// reached, since the caller needs nothing beyond that.
		for (ELTServer server : servers) {
			for (IELTDispatcher dispatcher : server.getDispatchers()) {
				if (dispatcher.isConnected()) {
					numOfConnections++;
					if (ELTSystem.isEvaluationMode() && numOfConnections >= MAX_ALLOWED_CONNECTIONS_IN_EVAL_MODE) {
						return numOfConnections;
					}
				}
			}
		}
		return numOfConnections;
	}
}
