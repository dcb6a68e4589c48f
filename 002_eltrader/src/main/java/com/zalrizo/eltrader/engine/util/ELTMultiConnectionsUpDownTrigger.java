/*
 * Tracks the up/down state of several engine connections by keeping one inner trigger per
 * connection and passing that trigger's results to the overridable up and down hooks. Starting a
 * connection subscribes the shared state listener with properties that name that connection,
 * creates or reuses its trigger, marks it listening and asks it to report the current state.
 * Stopping a connection unsubscribes it and drops its trigger. The state listener sends each
 * connection state event to the matching listening trigger while holding this object's lock. After
 * startListeningAll, a configuration listener compares the engine's connection list with the
 * tracked triggers and starts or stops connections to bring them into line.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

/**
 * Recipe for making Binding 'UP' or 'DOWN' trigger for multiple connections.
 * Uses ELTConnectionUpDownTrigger.
 * Calls {@link #up(ELTConnectionName)} and {@link #down(ELTConnectionName, int)} methods to deliver above events.
 * Use {@link #getDefaultReasonName(int)} for {@link #down(ELTConnectionName, int)} reason argument if needed
 */
@SuppressWarnings({"AbstractClassWithoutAbstractMethods"})
public class ELTMultiConnectionsUpDownTrigger {

  // Built by the overridable factory while this object is still being constructed, so a subclass
  // override runs before the subclass's own fields are initialized.
  private final StateListener stateListener = createStateListener();

  // A single properties object is shared by every subscribe and unsubscribe call, and its
  // connectionNames attribute is overwritten before each one, so it must only be touched under
  // this object's lock.
  private final XMLData listenerProperties = createListenerProperties();

  // The keys are the connections the configuration listener treats as subscribed; a trigger also
  // puts itself here from its constructor.
  private final Map<ELTConnectionName, Trigger> triggers = new HashMap<ELTConnectionName, Trigger>();

  // Non-null only between startListeningAll and stopListeningAll, which keeps the configuration
  // listener from being registered twice.
  private ConfigLinstener configListener = null;

  // Unknown connections report false rather than failing.
  public synchronized boolean isListening(ELTConnectionName connectionName) {
    Trigger trigger = triggers.get(connectionName);
    if (trigger != null) {
      return trigger.isListening();
    } else {
      return false;
    }
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public synchronized ELTMultiConnectionsUpDownTrigger startListeningAll() {
    // Each connection is started on its own and its failure is only logged, so one bad connection
    // does not block the others.
    for (ELTConnectionName connectionName : getConnectionNamesForListening()) {
      try {
        startListening(connectionName);
      } catch (Exception exc) {
        ELTSystem.getLogFacility().error().write(exc);
      }
    }

    if (configListener == null) {
      configListener = new ConfigLinstener();
      ELTSystem.getEngineProxy().addConfigurationListener(configListener);
    }

    return this;
  }

  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  protected ELTConnectionName[] getConnectionNamesForListening() {
    return ELTSystem.getEngineProxy().getConnectionNameList(GlobalSystem.getUserTicket());
  }

  public synchronized ELTMultiConnectionsUpDownTrigger startListening(ELTConnectionName connectionName) {
    // Returning early here keeps a connection from being subscribed twice.
    if (isListening(connectionName)) {
      return this;
    }

    listenerProperties.setAttributeValue("connectionNames", connectionName.getName());

    try {
      // If subscribing throws ELTInvalidConfigPropertiesException, no trigger is created or
      // marked, and the error is logged as a warning.
      ELTSystem.getEngineProxy().subscribe(GlobalSystem.getUserTicket(), stateListener, listenerProperties);

      Trigger trigger = triggers.get(connectionName);

      if (trigger == null) {
        trigger = new Trigger(connectionName);
        triggers.put(connectionName, trigger);
      }

      trigger.startListening();
      trigger.reportCurrentState();
    } catch (ELTInvalidConfigPropertiesException exc) {
      ELTSystem.getLogFacility().warning().write(0, exc);
    }

    return this;
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public synchronized ELTMultiConnectionsUpDownTrigger stopListeningAll() {
    // Iterates over a copy because stopListening removes entries from the map, which would break a
    // live iteration over values().
    for (Trigger trigger : triggers.values().toArray(new Trigger[triggers.size()])) {
      if (trigger.isListening()) {
        try {
          stopListening(trigger.getConnectionName());
        } catch (Exception exc) {
          ELTSystem.getLogFacility().error().write(exc);
        }
      }
    }

    if (configListener != null) {
      // Once removed, configuration changes no longer start or stop connections.
      ELTSystem.getEngineProxy().removeConfigurationListener(configListener);
      configListener = null;
    }

    return this;
  }

  public synchronized ELTMultiConnectionsUpDownTrigger stopListening(ELTConnectionName connectionName) {
    if (!isListening(connectionName)) {
      return this;
    }

    listenerProperties.setAttributeValue("connectionNames", connectionName.getName());

    try {
      // If unsubscribing throws, the trigger stays in the map and still counts as listening.
      ELTSystem.getEngineProxy().unsubscribe(GlobalSystem.getUserTicket(), stateListener, listenerProperties);
      Trigger trigger = triggers.get(connectionName);

      if (trigger != null) {
        trigger.stopListening();
        triggers.remove(connectionName);
      }
    } catch (ELTInvalidConfigPropertiesException exc) {
      ELTSystem.getLogFacility().warning().write(0, exc);
    }

    return this;
  }

  @SuppressWarnings({"ClassReferencesSubclass"})
  private class Trigger extends ELTConnectionUpDownTrigger {

    private boolean listening = false;

    private Trigger(ELTConnectionName connectionName) {
      super(connectionName);
      triggers.put(connectionName, this);
    }

    @Override
    protected final void up() {
      ELTMultiConnectionsUpDownTrigger.this.up(getConnectionName());
    }

    @Override
    protected final void down(int downReason) {
      ELTMultiConnectionsUpDownTrigger.this.down(getConnectionName(), downReason);
    }

    @Override
    public boolean isListening() {
      return listening;
    }

    @Override
    public void startListening() {
      listening = true;
    }

    @Override
    public void stopListening() {
      listening = false;
    }

  }

  public static final String getDefaultReasonName(int reason) {
    return ELTConnectionUpDownTrigger.getDefaultReasonName(reason);
  }

  // The default hooks only write a debug log line; subclasses override them to react.
  protected void up(ELTConnectionName connName) {
    ELTSystem.getLogFacility().debug().write(2, connName + " is UP.");
  }

  protected void down(ELTConnectionName connName, int downReason) {
    ELTSystem.getLogFacility().debug().write(2, connName + " is DOWN. Reason: " + getDefaultReasonName(downReason) + '.');
  }

  @SuppressWarnings({"BooleanParameter"})
  protected XMLData createListenerProperties() {
    XMLData listenerProps = new XMLData();
    listenerProps.setAttributeValue("subscribeForConnInfo", true);
    listenerProps.setAttributeValue("subscribeDirectly", false);
    return listenerProps;
  }

  protected StateListener createStateListener() {
    return new StateListener();
  }

  protected class StateListener implements IEventListener<Object> {

    @Override
    public void onEvent(Object obj) {
      // Locking the outer object keeps events from interleaving with start and stop, and events
      // for untracked or stopped connections are dropped.
      synchronized (ELTMultiConnectionsUpDownTrigger.this) {
        if (obj instanceof ELTConnectionStateEvent) {
          ELTConnectionStateEvent stateEvent = (ELTConnectionStateEvent) obj;
          Trigger trigger = triggers.get(stateEvent.getConnectionName());
          if (trigger != null && trigger.isListening()) {
            trigger.processNewStateEvent(stateEvent);
          }
        }
      }
    }

  }

  private class ConfigLinstener implements IEventListener<Object> {

    @Override
    @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
    public void onEvent(Object obj) {
      // The connection list is fetched before taking the lock; only the diff against the map is
      // made under it.
      ELTConnectionName[] connectionsForListening = getConnectionNamesForListening();
      synchronized (ELTMultiConnectionsUpDownTrigger.this) {
        ELTConnectionName[] subscribedNames = new ELTConnectionName[triggers.size()];
        triggers.keySet().toArray(subscribedNames);

        // Example: the engine lists A and B while triggers exist for A and C, so B is started here
        // and C is stopped below.
        for (ELTConnectionName connectionName : UtilityFunctions.excludeFromArray(connectionsForListening, subscribedNames)) {
          startListening(connectionName);
        }

        for (ELTConnectionName connectionName : UtilityFunctions.excludeFromArray(subscribedNames, connectionsForListening)) {
          stopListening(connectionName);
        }
      }
    }

  }

}
