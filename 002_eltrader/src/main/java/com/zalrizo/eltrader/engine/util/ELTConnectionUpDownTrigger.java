package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionStateFlag;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

import javax.annotation.concurrent.GuardedBy;

/**
 * The class allows to perform some actions only when its own connection has been connected
 * or disconnected. See {@link #up()} and {@link #down(int)}.
 */
public class ELTConnectionUpDownTrigger extends ELTAbstractConnectionStateListener {

    /**
     * Written only while holding this object's lock; it changes only when the state moves between
     * up and down.
     */
    @GuardedBy("this")
    protected boolean isUp_;

    /**
     * Constructor requires only a connection name.
     *
     * @param name the connection name.
     */
    public ELTConnectionUpDownTrigger(ELTConnectionName name) {
        super(name);
    }

    /**
     * Constructor requires connection name this class will work for.
     *
     * @param name the name of connection as string.
     */
    public ELTConnectionUpDownTrigger(String name) {
        super(name);
    }

    /**
     * The method is called each time when the connection does the transition from DOWN state to UP state.
     * By default the method writes a debug message.
     */
    protected void up() {
        ELTSystem.getLogFacility().debug().write(2, getConnectionName() + " is UP.");
    }

    /**
     * The method is called each time when the connection does the transition from UP state to DOWN state.
     * By default the method writes a debug message.
     *
     * @param bitmaskReason The connection state bitmask describing the reason of switching to DOWN state.
     */
    protected void down(int bitmaskReason) {
        ELTSystem.getLogFacility().debug().write(2,
                getConnectionName() + " is DOWN. Reason: " + getDefaultReasonName(bitmaskReason) + '.');
    }

    /**
     * Provides the description of a reason presented as a value of a connection state bitmask.
     * @param bitmaskReason the reason.
     * @return The description of a reason presented as a value of a connection state bitmask.
     */
    public static final String getDefaultReasonName(int bitmaskReason) {
        return ELTConnectionStateFlag.connectionStateToString("<", ",", ">",  bitmaskReason);
    }

    @Override
    public synchronized void startListening() {
        super.startListening();
        // The current state is reported at once, so up() or down() fires right after listening
        // starts without waiting for a change.
        reportCurrentState();
    }

    public void reportCurrentState() {
        final ELTConnectionState eltConnSt = queryConnectionState(getConnectionName());
        // If the state cannot be queried, nothing is reported and isUp_ keeps its old value.
        if (eltConnSt != null) {
            synchronized (this) {
                processNewState(eltConnSt);
            }
        }
    }

    /**
     * Returns UP/DOWN state of the connection.
     * @return true means the connection is UP.
     */
    public synchronized boolean isUp() {
        // Before any state has been seen, the state is queried directly so the result does not
        // default to false.
        if (getPreviousState() == null) {
            final ELTConnectionState eltConnSt = queryConnectionState(getConnectionName());
            if (eltConnSt != null) {
                redefineFirstState(eltConnSt);
            }
        }
        return isUp_;
    }

    @Override
    protected synchronized void redefineFirstState(ELTConnectionState newState) {
        super.redefineFirstState(newState);
        isUp_ = newState.isStarted() && newState.isLinkActive()
                && !newState.isStateActive(ELTEngineDefs.CONNECTION_STATE_MUTED);
    }

    /**
     * The method cannot be overridden.
     * To perform some actions after switching from DOWN to UP state implement a method up(),
     * and, correspondingly, implement method down(int) .
     */
    @Override
    protected final synchronized void stateChanged(ELTConnectionState oldState, ELTConnectionState newState) {
        super.stateChanged(oldState, newState);

        // decide if we are UP or DOWN
        int difs = ELTConnectionStateFlag.connectionStateDifferences(oldState == null ? 0 : oldState.getIntValue(), newState == null ? 0 : newState.getIntValue());

        // A null new state means the server is gone; it is reported as down with reason
        // SERVER_UNAVAILABLE.
        if (newState == null) {
            handleDown(oldState, ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE);
        } else if (newState.isLinkActive() && newState.isStarted()) {
            // A muted connection counts as down even while its link is active and it is started.
            if (newState.isStateActive(ELTEngineDefs.CONNECTION_STATE_MUTED)) {
                handleDown(oldState, difs);
            } else if (newState.isStarted()) {
                handleUp(oldState);
            }
        } else if (!newState.isLinkActive()) {
            handleDown(oldState, difs);
        }
    }

    private synchronized void handleUp(ELTConnectionState oldState) {
        // up() fires only on a change from down to up, or on the very first state seen; repeated
        // up states do nothing.
        if (oldState == null || !isUp_) {
            isUp_ = true;
            up();
        }
    }

    private synchronized void handleDown(ELTConnectionState oldState, int bitmaskReason) {
        // Same rule for down(): it fires once per change from up to down, or on the very first
        // state seen.
        if (oldState == null || isUp_) {
            isUp_ = false;
            down(bitmaskReason);
        }
    }


    /**
     * Returns the current state of the connection or null if it cannot be obtained.
     *
     * @return the current state of the connection or null if it cannot be obtained.
     */
    private static ELTConnectionState queryConnectionState(ELTConnectionName connectionName) {
        ELTConnectionState rc = null;
        try {
            rc = ELTSystem.getEngineProxy().getConnectionState(UserTicket.getSystemTicket(), connectionName);
        } catch (ELTConnectionUnavailableException ignored) {/*ignored*/
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return rc;
    }
}
