package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * EventSrvc event subclass used to convey information on a connection's current
 * <code>ELTConnectionState</code>, as well as information contained in its
 * superclass {@link ELTConnectionInfoEvent}.
 * 
 * @see ELTConnectionInfoEvent
 */
public final class ELTConnectionStateEvent extends ELTConnectionInfoEvent {
  /** Object Members */
  protected ELTConnectionState connectionState_;

  // -2 while not yet resolved
  private static int cachedImplId = -2;

  /** Class Constructors */
  public ELTConnectionStateEvent() {
    /* intentionally empty */
  }

  public ELTConnectionStateEvent(ELTConnectionName cname, ELTConnectionState cs) {
    // Uses this engine for the proxy name
    // which happens by default in the parent class
    // constructor.
    super(cname);
    setConnectionState(cs);
  }

  public ELTConnectionStateEvent(ELTConnectionName cname, ELTConnectionState cs, String proxy) {
    // Uses the given proxy instead of
    // the current engine.
    super(cname, proxy);
    setConnectionState(cs);
  }

  /** Setters */
  public final void setConnectionState(ELTConnectionState cs) {
    connectionState_ = cs;
  }

  /** Getters */
  public final ELTConnectionState getConnectionState() {
    return connectionState_;
  }

  public final boolean isLinkActive() {
    // Each state query delegates to connectionState_, so it throws NullPointerException when no
    // state was set, as after the no-arg constructor.
    return getConnectionState().isLinkActive();
  }

  public final boolean isSessionActive() {
    return getConnectionState().isSessionActive();
  }

  public final boolean isStarted() {
    return getConnectionState().isStarted();
  }

  public final boolean isStopped() {
    return getConnectionState().isStopped();
  }

  public final boolean isMessagingIdle() {
    return getConnectionState().isMessagingIdle();
  }

  public final boolean isLoggedOut() {
    return getConnectionState().isLoggedOut();
  }

  public final boolean hasDisconnected() {
    return getConnectionState().hasDisconnected();
  }

  /** Public Methods */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // StringBuilder prints "null" for an unset name, state or proxy, so this works on a partly
    // filled event.
    sb.append("Connection ").append(getConnectionName());
    sb.append(" state: ").append(getConnectionState());
    // Append proxy
    sb.append(" proxy:").append(getProxyName());

    return sb.toString();
  }

  /** Serialization */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // Written after the parent's name and proxy; connectionState_ must be non-null here.
    connectionState_.writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in, StringBuilder rb) throws IOException, ClassNotFoundException {
    // Mirrors writeExternal: parent fields first, then the state into a new object.
    super.readExternal(in, rb);
    connectionState_ = new ELTConnectionState();
    connectionState_.readExternal(in, rb);
  }

  /** XMLData Interface Construction */
  @Override
  public XMLData toXMLData() {
    return null;
  }

  /** Returns an id that will match other ELTConnectionStateEvent-s and subclasses. */
  @Override
  public int getImplId() {
    // This class keeps its own static cache, separate from ELTConnectionInfoEvent's, so the two
    // ids are resolved independently.
    if (-2 == cachedImplId) {
      cachedImplId = super.getImplId();
    }

    return cachedImplId;
  }
}
