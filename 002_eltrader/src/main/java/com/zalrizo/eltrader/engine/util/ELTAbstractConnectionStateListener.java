/*
 * Tracks the state of one named engine connection and calls a hook whenever that state changes.
 * startListening subscribes a new inner StateListener through the engine proxy, using the
 * attributes built by createListenerProperties. The listener passes each ELTConnectionStateEvent
 * to processNewState, which compares the new state's int value with the stored previous state.
 * Only on a change does it call stateChanged and then store its own clone. stopListening
 * unsubscribes with freshly built attributes. The static DEBUG flag, mirrored into a system
 * property, decides whether the default stateChanged logs anything.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionStateFlag;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.xml.XMLData;

import javax.annotation.concurrent.GuardedBy;

import lombok.SneakyThrows;

/**
 * Class listens ELT connection events and provides additional functionality
 * comparing with usual usage of IEVentListener.
 */
public abstract class ELTAbstractConnectionStateListener {
	
	/**
	 * The property name is the fully qualified class name plus ".debug"; DEBUG reads it once at
	 * class load, and turnDebugOn/Off write it back so flag and property agree.
	 */
	public static final String DEBUG_PROPERTY_NAME = ELTAbstractConnectionStateListener.class.getName() + ".debug";
	
    /**
	 * DEBUG flag is set to true when property with name 
	 * com.zalrizo.eltrader.engine.util.ELTAbstractConnectionStateListener.debug
	 * equals "true". It can be controlled by method turnDebugOn/Off
	 */
    public static volatile boolean DEBUG = Boolean.getBoolean(DEBUG_PROPERTY_NAME);
    
    /**
     * Sets the flag first and then stores "true" in the system property, so code reading either
     * one later sees the same value.
     */
    public static void turnDebugOn() {
    	DEBUG = true;
        System.setProperty(DEBUG_PROPERTY_NAME, String.valueOf(DEBUG));
    }
    
    /**
     * Mirror of turnDebugOn: clears the flag and stores "false" in the property.
     */
    public static void turnDebugOff() {
    	DEBUG = false;
        System.setProperty(DEBUG_PROPERTY_NAME, String.valueOf(DEBUG));
    }
	
	/**
	 * Used by createListenerProperties for the "connectionNames" attribute on both subscribe and
	 * unsubscribe.
	 */
	@GuardedBy("this") private ELTConnectionName connectionName;
	/**
	 * Non-null only between a successful subscribe and a successful unsubscribe; isListening tests
	 * exactly this.
	 */
	@GuardedBy("this") private IEventListener<Object> listener;
	/**
	 * The last state seen, kept as a private clone; null before the first non-null state and after
	 * a null state.
	 */
	@GuardedBy("this") private ELTConnectionState previousState;
	
	protected ELTAbstractConnectionStateListener(String name) {
        this(new ELTConnectionName(name));
	}
	
	protected ELTAbstractConnectionStateListener(ELTConnectionName name) {
		setConnectionName(name);
	}

	/**
	 * Hook whose result goes into the "subscribeDirectly" attribute; subclasses override it to
	 * change how the subscription is made.
	 */
	protected boolean isSubscribeDirectly() {
	    return false; //by default
	}
	
	/**
	 * The field is assigned only after subscribe returns, so when
	 * ELTInvalidConfigPropertiesException is thrown the warning is logged and isListening keeps
	 * its earlier answer.
	 */
	public synchronized void startListening() {
		try {
			final IEventListener<Object> listener = createStateListener2(getConnectionName());
			ELTSystem.getEngineProxy().subscribe(GlobalSystem.getUserTicket(), listener, createListenerProperties());
			this.listener = listener;
		} catch (final ELTInvalidConfigPropertiesException e) {
			ELTSystem.getLogFacility().warning().write(0, e);
		}
	}

	/**
	 * Built anew on every call, so stopListening sends the connection name and hook value current
	 * at that moment, not the ones used at start.
	 */
	protected XMLData createListenerProperties() {
        final XMLData data = new XMLData();
        data.setAttributeValue("connectionNames", connectionName.getName());
        data.setAttributeValue("subscribeForConnInfo", true);
        data.setAttributeValue("subscribeDirectly", isSubscribeDirectly());
        return data;
	}

	/**
	 * Does nothing when not listening; listener is cleared only after unsubscribe succeeds, so
	 * after a failure isListening stays true and a later call tries again.
	 */
	public synchronized void stopListening() {
		if (isListening()) {
			try {
				ELTSystem.getEngineProxy().unsubscribe(GlobalSystem.getUserTicket(), listener, createListenerProperties());
				listener = null;
			} catch (final ELTInvalidConfigPropertiesException e) {
				ELTSystem.getLogFacility().warning().write(0, e);
			}
		}
	}
	
	public synchronized boolean isListening() {
	    return listener != null;
	}

	public final synchronized ELTConnectionName getConnectionName() {
		return connectionName;
	}

	protected final synchronized void setConnectionName(final ELTConnectionName name) {
		connectionName = name;
	}

	/**
	 * Returns a new StateListener bound to this instance; each call yields a distinct object.
	 */
	private IEventListener<Object> createStateListener2(final ELTConnectionName name_) {
	    return new StateListener();
    }
	
	/**
	 * Inner class, so its events reach this instance's processNewState; events of any other type
	 * are ignored.
	 */
	private class StateListener implements IEventListener<Object> {
	    @Override
	    public void onEvent(Object event_) {
	        if (event_ instanceof ELTConnectionStateEvent) {
	            processNewStateEvent((ELTConnectionStateEvent) event_);
	        }
	    }
	}
	
	public final void processNewStateEvent(ELTConnectionStateEvent e_) {
        processNewState(e_.getConnectionState());
	}
	
	/**
	 * Lets checked exceptions thrown in the body propagate without a throws clause.
	 */
	@SneakyThrows
	public final void processNewState(ELTConnectionState state_) {
		// A change is exactly one side null, or both non-null with different int values: previous
		// 3 and new 3 gives no call, null then 5 calls stateChanged(null, 5), and two nulls give
		// no change.
		final boolean changed = null == previousState && null != state_ || null != previousState && null == state_
				|| null != previousState && null != state_ && previousState.getIntValue() != state_.getIntValue();
		if (changed) {
		    // Runs before previousState is replaced, so getPreviousState inside the hook still
		    // returns the old state.
		    stateChanged(previousState, state_);
		    
			// IMPORTANT:
			// we can't use here link on any provided ConnectionState object because 
			// it does not guaranty us that these objects will be different
			// we have to keep our own ConnectionState
		    synchronized(this) {
				// Stores a clone, or null for a null state, inside the lock so getPreviousState
				// never sees a half-made update.
				previousState = state_ == null ? null : (ELTConnectionState)state_.clone();
		    }
		}
	}

	/**
	 * Sets the baseline from the int value without calling stateChanged, so the next
	 * processNewState compares against it; state_ must not be null.
	 */
	protected synchronized void redefineFirstState(ELTConnectionState state_) {
		previousState = new ELTConnectionState(state_.getIntValue());
	}
	
	protected final synchronized ELTConnectionState getPreviousState() {
		return previousState;
	}

	/**
	 * Default hook logs only when DEBUG is on and the new state is non-null; a null previous state
	 * counts as 0, so with no earlier state the diff is computed against 0.
	 */
	protected void stateChanged(ELTConnectionState previousState_, ELTConnectionState newState_) {
		if (DEBUG && newState_ != null) {
			final int prevState = previousState_ == null? 0: previousState_.getIntValue();
			final int newState = newState_ == null? 0: newState_.getIntValue();
			final int diff = ELTConnectionStateFlag.connectionStateDifferences(prevState, newState);
			ELTSystem.getLogFacility().debug().write(this, 1, new Object[] {"Old connection state: ",
					ELTConnectionStateFlag.connectionStateToString(prevState), ". New connection state: ", 
					ELTConnectionStateFlag.connectionStateToString(newState), ". Diff: ", 
					ELTConnectionStateFlag.connectionStateToString(diff)});
		}
	}

}
