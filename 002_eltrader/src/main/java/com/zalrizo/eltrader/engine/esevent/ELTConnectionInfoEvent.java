package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An event containing information on a connection: its name and the name of
 * the proxy it belongs to.
 * 
 * @see ELTConnectionName
 * @see ELTConnectionStateEvent
 */
public class ELTConnectionInfoEvent extends ESEventBase {

  protected ELTConnectionName connectionName_;

  protected String proxyName_;

  // -2 while not yet resolved
  private static int cachedImplId = -2;

  public ELTConnectionInfoEvent() {
    /* intentionally empty */
  }

  public ELTConnectionInfoEvent(ELTConnectionName cname) {
    // The proxy name comes from ELTSystem's engine proxy, which must therefore exist when this
    // constructor runs.
    this(cname, ELTSystem.getEngineProxy().getComponentName());
  }

  public ELTConnectionInfoEvent(ELTConnectionName cname, String proxyName) {
    this();
    connectionName_ = cname;
    proxyName_ = proxyName;
  }

  /** Getters */
  public final ELTConnectionName getConnectionName() {
    return connectionName_;
  }

  public final String getProxyName() {
    return proxyName_;
  }

  /** Serialization */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // No parent fields are written, and readExternal reads none either; the order is name then
    // proxy. connectionName_ must be non-null here.
    connectionName_.writeExternal(out);
    UtilityFunctions.writeString(out, proxyName_);
  }

  @Override
  public void readExternal(ObjectInput in, StringBuilder rb) throws IOException, ClassNotFoundException {
    // A fresh name object is filled from the stream so that no reference to a previous name is
    // shared.
    connectionName_ = new ELTConnectionName();
    connectionName_.readExternal(in, rb);
    proxyName_ = UtilityFunctions.readString(in, rb);
  }

  /** XMLData Interface Construction */
  public XMLData toXMLData() {
    return null;
  }

  /** Returns an id that will match other ELTConnectionInfoEvent-s and subclasses. */
  @Override
  public int getImplId() {
    if (-2 == cachedImplId) {
      cachedImplId = super.getImplId();
    }

    return cachedImplId;
  }
}
