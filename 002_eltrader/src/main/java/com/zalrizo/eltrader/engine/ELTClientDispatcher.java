package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduleUtils;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.securitymaster.ICountryHolidaysProvider;
import com.zalrizo.util.xml.XMLData;

import java.net.SocketException;
import java.util.TimeZone;

/**
 * Specific dispatcher for a client connection : provides dispatching and logging onto an elt server
 */
public class ELTClientDispatcher extends ELTDispatcher {

    /**
     * Flag equal to <code>true</code> if disconnect is forced, <code>false</code> otherwise.
     */
    private MutableBoolean disconnectForcedFlag = new MutableBoolean();
    /**
     * Lock used for synchronisation of connect attempts.
     */
    private Object connectingLock = new Object();

    /**
     *  Name of the contra party server engine to which the engine is connected or is trying to connect,
     *  as taken from the logon info
     */
    private String serverEngineName;

    /**
     * Log-on timeout.
     */
    private int logonTimeout;
    /**
     * Is true when auto-reconnect on abnormal disconnect is active
     */
    private boolean autoReconnect;
    /**
     * Is true when reconnect is forced.
     */
    private boolean forceReconnect;
    /**
     * Is true when the connection must be made to the next server.
     */
    private boolean forceConnectToNextServer;

    private TimeZone timeZone;
    private String holidaysSchedule = null;
    private ICountryHolidaysProvider holidaysInfoProvider = null;

    /**
     * Constructor.
     * @param connectionName Combination of connection name and session name
     */
    ELTClientDispatcher(ELTClient engine, ELTConnectionName connectionName) {
        super(engine);
        timeZone = UtilityFunctions.getTimeZone(timeZoneId_);
    	//store the name and gets the properties
    	setConnectionName(connectionName);
        XMLData props = getConnectionProperties();

    	String ver = props.getAttributeStringValue(
                "protocolVersion", "FIX.4.1");
        String wireProtocolVersion = ELTSystem.protocol().getWireProtocolVersion(ver);
    	// Stores the version read (or the default one) back into the properties.
    	props.setAttributeValue("protocolVersion", ver);

        if (!ELTSystem.protocol().isVersionSupported(ver)) {
    		throw new IllegalArgumentException("Unsupported protocol version: " + ver);
    	}
        // Reads additional attributes if any:
        parseProperties(props);
        logonTimeout = props.getAttributeIntegerValue("logonTimeout",
                                                      30000);

        configureMessageFormatParameters(connectionName, props);
        int heartbeat = props.getAttributeIntegerValue("heartbeatInterval", -1);
        // The heartbeat is configured in milliseconds but stored in seconds: 30000 gives 30. The
        // -1 default yields 0 through integer division.
        state_.setHeartbeats(heartbeat / 1000);
        // Created last, because the rep depends on the version and format parameters set above.
        rep_ = ELTSystem.protocol().createClientDispatcherRep(this, ver, wireProtocolVersion);

		setInitialStandbyMode();
    }

    @Override
    public void startRunningImpl(IELTConnectionStatePublisher statePublisher) throws ELTInvalidLogonException {
        startRunningImpl(null, statePublisher);
    }

    ELTDefaultClientConnectionHandler getClientConnectionHandler() {
        return (ELTDefaultClientConnectionHandler) super.getConnectionHandler();
    }

    @Override
    public void startRunningImpl(Object logonInfo, IELTConnectionStatePublisher statePublisher)
            throws ELTInvalidLogonException {

        // Standby, maintenance and holidays only log and return; an on-hold connection throws, so
        // callers can tell that refusal apart.
        if(getStandbyMode() || isMaintenanceMode()) {
            ELTSystem.getLogFacility().error().write(0,
                "Connection '" + getConnectionName() + "' cannot be connected while being in " +
                    (getStandbyMode() ? "standby" : "maintenance") + " mode.") ;
            return;
        }

        if (isConnectionHoliday()) {
            ELTSystem.getLogFacility().debug().write(0, new Object[]{"Connection '", getConnectionName(),
                    "' cannot be connected because it has a holiday according to '", holidaysSchedule, "' schedule"});
            return;
        }

        if (isOnHold()) {
            throw ELTInvalidLogonException.createCannotConnectWhileOnHoldException(getConnectionName().getName(),
                    holdReason_);
        }

        ObjectHolder reconnectorThreadHolder = getClientConnectionHandler().getReconnectorHolder();
        // If the auto-reconnector thread owns the connect, an API request is dropped. The
        // reconnector itself may pass through, since it calls this same method.
        synchronized (reconnectorThreadHolder) {
            Object reconnector = reconnectorThreadHolder.getObject();
            if (reconnector != null && reconnector != Thread.currentThread()) {
                ELTSystem.getLogFacility().warning().write(2,
                        "Auto-reconnect is in progress. Ignoring request to connect from API.");
                return;
            }
        }

    	// Cleared before connecting so that a force from an earlier cycle does not cancel this
    	// attempt.
    	resetDisconnectForced();

        clearIntermediateStates();

        // Sends the logon message. Waits for reply.
        ELTMessage logonMessage = null;
        if (null != logonInfo) {
            try {
            	// A logon info that cannot be converted is logged, and the logon proceeds without
            	// extra fields instead of failing.
            	logonMessage  = ELTEngineUtil.convertToMessage(logonInfo);
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write(this, 0,
                        new Object[]{"Error converting extra info for logon: ", logonInfo, " ", e});
                logonMessage = null;
            }
        }

    	synchronized(connectingLock) {

    		// Everything from here on is serialised on connectingLock, so concurrent connect
    		// attempts cannot interleave.
    		getPeer().addDispatcherIfAbsent(this);

    		// Already connected: the call is a no-op.
    		if (isLinkActive()) {
    			return;
    		}

    		state_.leaveState(ELTEngineDefs.CONNECTION_STATE_HAS_DISCONNECTED);
            state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STOPPED);
    		state_.enterState(ELTEngineDefs.CONNECTION_STATE_STARTING);
    		// The permit is held for the whole attempt. It must be released on every exit path,
    		// which the flag and the finally block below ensure.
    		getConnectingPermit().acquire();
			boolean connectingPermitReleased = false;
	    	try {
        		// connectingLock is held, the threads can be not started yet.

                publishState();

                if (null != logonMessage) {
                    ELTValue serverENameField = logonMessage.getFieldValueIfSet(16583);
                    if (serverENameField != null) {
                        serverEngineName = serverENameField.stringValue();
                    }
                }

                getState().leaveState(ELTEngineDefs.CONNECTION_STATE_SERVER_UNREACHABLE);
                publishState();

                getConnectionHandler().onConnect();

            	synchronized (sendingLock_) {

					// onConnect() did not bring the link up. The network-problem exception is
					// raised only when the handler marked the server unreachable; otherwise this
					// returns quietly.
					if (!isLinkActive()) {
						state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STARTING);
						getConnectingPermit().release();
						connectingPermitReleased = true;
						statePublisher.publish();

						if (state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_SERVER_UNREACHABLE)) {
							throw ELTInvalidLogonException.createNetworkProblemException(getConnectionName().getName());
						}

						return;
					}

					// Resets the receive clock before the receiver starts, so a stale value is not
					// read as a missed heartbeat.
					setTimeSinceLastReceive(0L);

					// Start a receiving thread
					reinitializeReceiverThreadVariables();
					startThreads();
					try {

                        if (logonMessage != null) {
                            rep_.logon(logonMessage.getFields(), statePublisher);
                        } else {
                            rep_.logon(null, statePublisher);
                        }
		            } catch (SocketException e) {
	                    // we got socket exception while logging in
	                    // and we cannot restart the threads either -> disconnect
	                    ELTSystem.getLogFacility().error().write(this, 0, e);
	            		stopRunning(statePublisher);
		            } catch (PersistentStorageException e) {
		                // Persistence failed while logging in: disconnect, the logon failure
		                // is then reported by ELTInvalidLogonException (see below).
		                ELTSystem.getLogFacility().error().write(this, 0, e);
		                stopRunning(statePublisher);
		            }

					// Any failure during logon, whether an exception, a timeout or a rejection,
					// ends up here with the threads stopped and the permit released before the
					// exception is thrown.
					if (!isSessionActive()) {
						// Not active. Stop the threads.
						stopRunning(statePublisher);
						state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STARTING);
						getConnectingPermit().release();
						connectingPermitReleased = true;
						statePublisher.publish();
                        String sequenceNumberInfo = getBadSequenceNumberInfo();
                        if (sequenceNumberInfo != null) {
                            // The stored info has the form "expected|received": "12|9" gives
                            // expected 12 and received 9.
                            int index = sequenceNumberInfo.indexOf("|");
                            Integer expectedSeqnum =
                                Integer.valueOf(sequenceNumberInfo.substring(0, index));
                            Integer receivedSeqnum =
                                Integer.valueOf(sequenceNumberInfo.substring(index + 1,
                                        sequenceNumberInfo.length()));
                            clearBadSequenceNumberInfo();
                            throw new ELTInvalidLogonException(getConnectionName().getName(),
                                    receivedSeqnum.intValue(),
                                    expectedSeqnum.intValue());
                        } else {
                            String receivedMessage = getLastMessageReceived();
                            throw new ELTInvalidLogonException(getConnectionName().getName(),
                                    logonTimeout / 1000, // this assumes units of the timeout are milliseconds.
                                    receivedMessage.equals(ELT.msgInvalid)
                                        ? "" : receivedMessage);
                        }

					}

					setPendingSeqNumbers(statePublisher);
				}
			} finally {
			    if (!connectingPermitReleased) {
                    //in case of any exception the connecting permit has to be released when we exit.
                    getConnectingPermit().release();
                }
		    }
            // Runs outside the permit but still under connectingLock, so pending messages are
            // released only after this attempt has settled.
            releasePendingMessagesIfNeeded(statePublisher);
    	}
    }

    /**
     * A failure in the provider is logged and counted as no holiday, so the connection is never
     * blocked by a provider error. Setting the local config "ignoreHolidaysSchedule" disables the
     * check.
     */
    protected boolean isConnectionHoliday() {
        Boolean isHoliday = null;
        if (holidaysInfoProvider != null &&
                !UtilityFunctions.isEmpty(holidaysSchedule) &&
                    ELTSystem.getEngineProxy().getLocalConfig("ignoreHolidaysSchedule") == null) {
            try {
                isHoliday = holidaysInfoProvider.isCountryHoliday(holidaysSchedule, System.currentTimeMillis(), timeZone);
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write("Connection '" + getConnectionName() + "' was unable to obtain holidays schedule", e);
            }
        }
        return isHoliday == null ? false : isHoliday.booleanValue();
    }

    /**
     * Stops this engine.
     * Closes the socket and the streams and sets variables to the initial state.
     */
    @Override
    public void stopRunning(IELTConnectionStatePublisher statePublisher) {

        // With no link, a stop during STARTING only raises the forced-disconnect flag. The
        // connecting thread sees it and cleans up itself.
        if (!isLinkActive()) {

            synchronized(state_) {
                if (state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STARTING)) {
                    // we are trying to fix the state of an engine trying to login.
                    forceDisconnect();
                    return;
                }
            }
            clearIntermediateStates();
            return;
        }

        synchronized(state_) {
            // Guards against a second concurrent stop; only the first caller moves the state to
            // STOPPING.
            if (state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STOPPING)) {
                // this is already being shut down
                return;
            }
            state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STARTED);
            state_.enterState(ELTEngineDefs.CONNECTION_STATE_STOPPING);
        }
        statePublisher.publish();

        // Wait until message receiver is finished reprocessing
        synchronized (rep_) {

            // Use a synchronized block because stop can be called from the button and from the keep-alive thread.
            synchronized (this) {
                ELTSystem.getLogFacility().info().write(this, 0, "Stopping...");
                // stopping receiver thread as well so this is not called back from it
                super.stopRunning(statePublisher);
        		getConnectionHandler().onDisconnect();
                // The connection handler may have reconnected inside onDisconnect(); in that case
                // the session survives and the state goes back to STARTED.
                if (isSessionActive()) {
                    ELTSystem.getLogFacility().info().write(this, 0, "...finished an attempt to reconnect.");
                    // The session is still active: stay in started state.
                    state_.enterState(ELTEngineDefs.CONNECTION_STATE_STARTED);
                } else {
                    if (isLinkActive()) {
                        super.stopRunning(statePublisher);
                    } else {
                        clearIntermediateStates();
                    }

                    // make sure that the state is updated correctly when connection is broken
                    state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STOPPING);
                    state_.enterState(ELTEngineDefs.CONNECTION_STATE_STOPPED);
                    ELTSystem.getLogFacility().info().write(this, 0, "...stopped.");
                }
            }
        }
        // These states are cleared on every path that reaches this point, including a stop that
        // interrupted a logon.
        synchronized (state_) {
            // In case of a stop call during login - fix the connection state.
            state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STARTING);
            state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STOPPING);
            state_.leaveState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
        }
    	// Releases the permit even if the connecting path has already released it.
    	getConnectingPermit().release();
        statePublisher.publish();
    }

    /**
     * @return the name of the server engine as given in the logon info
     * or null if not received (yet)
     */
    public String getServerEngineName() {
        return serverEngineName;
    }


    /**
     * Overrides the method of the superclass. Reads the client specific settings
     * (reconnect flags and holidays schedule) from the properties.
     * @param props connection properties to read.
     * @param statePublisher publisher of connection state changes.
     */
    @Override
    protected void parsePropertiesImpl(XMLData props, IELTConnectionStatePublisher statePublisher) {

        super.parsePropertiesImpl(props, statePublisher);

        // This is not passed to the rep. It interacts with the client dispatchers only
        autoReconnect = props.getAttributeBooleanValue("autoReconnect",
                                                       false);
        forceReconnect = props.getAttributeBooleanValue("forceReconnect",
                ELTEngineDefs.DFLT_FORCE_RECONNECT);
        forceConnectToNextServer = props.getAttributeBooleanValue("forceConnectToNextServer",
                                                                  false);
        // With no attribute present, the previous value is kept, so a reparse does not clear the
        // schedule.
        holidaysSchedule = props.getAttributeStringValue("holidaysSchedule", holidaysSchedule);
        String holidaysInfoProviderClass = props.getAttributeStringValue("holidaysInfoProvider", null);
        if (holidaysInfoProviderClass != null) {
            // The provider is only replaced when a class name is given; it is created by
            // reflection.
            holidaysInfoProvider = (ICountryHolidaysProvider) UtilityFunctions.instantiateObject(holidaysInfoProviderClass);
        }
    }


    /**
     * Returns the object that is notified when the forced disconnect flag changes.
     * @return the forced disconnect flag object.
     */
    protected Object getDisconnectForcedNotifier() {

        // The local variable shadows the connectingLock field; what is returned is the
        // disconnectForcedFlag monitor.
        Object connectingLock ;
        synchronized(disconnectForcedFlag) {
             connectingLock = this.disconnectForcedFlag;
        }
        return connectingLock;
    }

    /**
     * Waits for <code>milliseconds</code> unless the disconnect has been forced.
     * @param milliseconds milliseconds to wait. If <code>milliseconds</code> is 0 then wait forever.
     */
    protected void waitForForcedDisconnect(long milliseconds) {

        synchronized(disconnectForcedFlag) {
            try {
                if(!isDisconnectForced()) {
                    long start = System.currentTimeMillis(); long waiting = 0;
                    do {
                        // A wait of 0 means wait forever. Otherwise the remaining time is
                        // recomputed after each wakeup, so spurious wakeups and notifications from
                        // the reset and query methods do not extend the total wait.
                        disconnectForcedFlag.wait(milliseconds > 0 ? milliseconds - waiting : milliseconds);
                        waiting = System.currentTimeMillis() - start;
                    } while(waiting < milliseconds && !isDisconnectForced());
                    if(isDisconnectForced()) {
                        ELTSystem.getLogFacility().info().write(this, "Attempt to connect was canceled.");
                    }
                }
            } catch(InterruptedException e) { /* should not occur */ }
        }
    }

    /**
     * Sets the forced disconnect flag.
     * <p>This method is usually invoked from within <code>stopRunning()</code> method to
     * let know the <code>connect()</code> method that it must cancel its operation.
     */
    protected void forceDisconnect() {

    	synchronized(disconnectForcedFlag) {
    		disconnectForcedFlag.setValue(true);
    		disconnectForcedFlag.notifyAll();
    	}
    }

    /**
     * Resets the forced disconnect flag. The flag is initially <code>false</code>.
     * <p>This method is usually invoked at the beginning of <code>connect()</code> method to reset
     * the state of disconnect flag from previous cycle of connect/disconnect operations.
     */
    protected void resetDisconnectForced() {
    	synchronized(disconnectForcedFlag) {
    		// Waiters wake up, see the flag is false, and keep waiting for their remaining time.
    		disconnectForcedFlag.notifyAll();
    		disconnectForcedFlag.setValue(false);
    	}
    }

    /**
     * Returns the value of the "disconnect was forced" flag.
     * @return the value of the "disconnect was forced" flag.
     */
    protected boolean isDisconnectForced() {
    	synchronized(disconnectForcedFlag) {
    		disconnectForcedFlag.notifyAll();
        	return disconnectForcedFlag.getValue();
    	}
    }


    /**
     * @return true if auto-reconnect is active.
     */
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * @return true if forceReconnect is active.
     */
    public boolean isForceReconnect() {
        return forceReconnect;
    }

    /**
     * @return true if forceConnectToNextServer is active.
     */
    public boolean isForceConnectToNextServer() {
        return forceConnectToNextServer;
    }

    /**
     * Puts this connection on hold. This method might be overriden in subclasses to change
     * their default behavior.
     */
    @Override
    public void putOnHoldImpl(String reason, IELTConnectionStatePublisher publisher) {
        // Cancels any connect attempt that is waiting before the hold takes effect.
        forceDisconnect();
        super.putOnHoldImpl(reason, publisher);
    }

    /**
     * Flags this connection as no more on hold. If <code>autoReconnect</code> and
     * <code>forceReconnect</code> settings are set to <code>true</code>, the connection
     * is initiated.
     */
    @Override
    public void removeFromHoldImpl(IELTConnectionStatePublisher statePublisher) {
        super.removeFromHoldImpl(statePublisher);
        // Reconnects either when auto- and force-reconnect are set and the current time is inside
        // a schedule interval, or when connectAtStartup is set and no intervals are defined. A
        // logon failure here is only logged.
        if ((isAutoReconnect() && isForceReconnect()
                    && ELTConnectionScheduleUtils.isCurrentTimeWithinOneOfConnectionIntervalsForConnection(connectionName_))
                || (getConnectionProperties().getAttributeBooleanValue("connectAtStartup", false) &&
                !ELTConnectionScheduleUtils.areConnectionIntervalsDefinedForConnection(connectionName_))) {
            try {
                startRunningImpl(statePublisher);
            } catch (ELTInvalidLogonException e) {
                ELTSystem.getLogFacility().error().write(this, e);
            }
        }
    }

    Object getConnectingLock() {
        return connectingLock;
    }

    void forceReconnectIfNecessary() {
        // Only the default client handler has a reconnector; other handlers are skipped.
        if (connectionHandler_ instanceof ELTDefaultClientConnectionHandler) {
            ((ELTDefaultClientConnectionHandler) connectionHandler_).startReconnector();
        }
    }

}
