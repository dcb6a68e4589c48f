/*
 * Server-side dispatcher created in one of two ways. The first is from a configured connection
 * name, which parses that connection's properties and sets the initial standby mode. The second is
 * from a socket accepted by ELTServer, which starts running at once inside its constructor.
 * startRunningImpl takes the connecting permit, and stopRunning gives it back after a full stop.
 * Between the two, the connection-state flags move STARTING and LOGON_IN_PROGRESS to STOPPING and
 * STOPPED, with the state published at each step. Standby mode is mapped onto the base class's
 * hold mechanism.
 */
package com.zalrizo.eltrader.engine;

import static com.zalrizo.eltrader.engine.ELTEngineDefs.*;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.sockets.SocketUtils;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.Socket;

public class ELTServerDispatcher extends ELTDispatcher {

    ELTServerDispatcher(ELTServer server, ELTConnectionName connectionName) {
        super(server);
        setConnectionName(connectionName);
        XMLData connectionProperties = getConnectionProperties();
        parseProperties(connectionProperties);
        configureMessageFormatParameters(connectionName,connectionProperties);
        // The protocol rep is created after the connection name and properties are in place.
        rep_ = ELTSystem.protocol().createServerDispatcherRep(this);
        setInitialStandbyMode();
    }
    
    ELTServerDispatcher(ELTServer server, Socket clientSocket) throws IOException {
        super(server);
        if (clientSocket == null) {
            throw new IllegalArgumentException("Client socket cannot be null");
        }
 
        // No connection name is known yet for an accepted socket; it is registered later, through
        // register.
        rep_ = ELTSystem.protocol().createServerDispatcherRep(this);
        setSocket(clientSocket);
        // try-with-resources closes the local publisher once starting has finished.
        try (ConnectionStatePublisher publisher = getLocalConnectionStatePublisher()) {
            // startRunning() is called automatically for each server dispatcher.
            startRunningImpl(publisher);
        }
    }

    @Override
    public final void startRunningImpl(IELTConnectionStatePublisher publisher) {
        state_.leaveState(CONNECTION_STATE_HAS_DISCONNECTED);
        state_.leaveState(CONNECTION_STATE_STOPPED); 

        state_.enterState(CONNECTION_STATE_STARTING);
        state_.enterState(CONNECTION_STATE_LOGON_IN_PROGRESS);
 
        // Held until stopRunning releases it after the connection has fully stopped.
        getConnectingPermit().acquire();
 
        // Add this dispatcher to the engine only if the connection name is set.
        // 
        if ( getConnectionName().isSet() )
            if ( getPeer().addDispatcherIfAbsent( this ) )
                setPendingSeqNumbers(publisher);
        
        if ( null != getConnectionHandler() ) {
        	getConnectionHandler().onConnect();
        }
        
        // Threads start last, after the state flags, the permit and the handler's onConnect.
        startThreads();
    }

    
    @Override
    public void startRunningImpl(Object msg, IELTConnectionStatePublisher publisher) {
    	startRunningImpl(publisher);
    }

    @Override
    public void stopRunning(IELTConnectionStatePublisher publisher) {
    	stopTimer();

    	// With no active link, only the intermediate state flags are cleared; the permit is not
    	// released on this path.
    	if (!isLinkActive()) {
    		clearIntermediateStates();
    		return;
    	}

        synchronized(state_) {
        	// If the connection has already started stopping
        	if(state_.isStateActive(CONNECTION_STATE_STOPPING)) {
        		return;
        	}

            state_.enterState(CONNECTION_STATE_STOPPING);
            state_.leaveState(CONNECTION_STATE_STARTED);
        }
	    publisher.publish();	    

        // Locks rep_ before this; other code that takes both must use the same order to avoid
        // deadlock.
        synchronized(rep_) {
            synchronized(this) {
        		ELTSystem.getLogFacility().info().write(this, 0, "Stopping...");
        		super.stopRunning(publisher);

        		// Notify the connection handler about stopping the connection.
        		if (getConnectionHandler() != null) {
        		    getConnectionHandler().onDisconnect();
        		}

        		ELTSystem.getLogFacility().info().write(this, 0, "...stopped.");
            }
        }

        state_.leaveState(CONNECTION_STATE_STOPPING);
        state_.enterState(CONNECTION_STATE_STOPPED);

        // Releases the permit taken in startRunningImpl, after STOPPED is set.
        getConnectingPermit().release();
 
	    publisher.publish();	    
    }
    
    @Override
    protected void parsePropertiesImpl(XMLData connProps, IELTConnectionStatePublisher publisher) {
        super.parsePropertiesImpl(connProps, publisher);
    }

    @Override
    public synchronized boolean register(ELTConnectionName remoteCompID, IELTConnectionStatePublisher publisher) {
        boolean result = super.register(remoteCompID, publisher);
        // After a successful registration on a live link, the accepted-socket parameters are
        // applied again. This time they come from getConnectionProperties() rather than the engine
        // properties used at accept time in ELTServer.run.
        if (result && isLinkActive()) {
            try {
                SocketFactoryManager.setAcceptedSocketParameters(getSocket(), getConnectionProperties());
            } catch (IOException e) {
                ELTSystem.getLogFacility().error().write(e);
            }
        }
        GlobalSystem.getLogFacility().debug().write("ELTServerDispatcher.register(): " + SocketUtils.getSocketInfo(getSocket()));
        return result;
    }
    
	@Override
	protected void enterStandbyMode(IELTConnectionStatePublisher publisher) {
        super.enterStandbyMode(publisher);
        // Standby is carried out by putting the connection on hold, with "Standby mode." as the
        // reason.
        putOnHoldImpl("Standby mode.", publisher);
    }

    @Override
	protected void leaveStandbyMode(IELTConnectionStatePublisher publisher) {
        super.leaveStandbyMode(publisher);
        // Leaving standby lifts that hold.
        removeFromHoldImpl(publisher);
    }
}
