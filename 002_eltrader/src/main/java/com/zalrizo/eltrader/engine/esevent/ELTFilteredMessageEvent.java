package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * EventSrvc event subclass used to convey information on a connection filtered
 * message.
 * 
 * @see ELTConnectionInfoEvent
 * @see com.zalrizo.eltrader.engine.ELTConnectionName
 */
public class ELTFilteredMessageEvent extends ESEventBase {
  // -2 while not yet resolved
  private static int cachedImplId = -2;

  /**
   * Not final, because readExternal fills these in after the no-arg constructor.
   */
  private String connectionName;
  private int filteredMessageId;

  public ELTFilteredMessageEvent() {
    // intentionally empty
  }

  public ELTFilteredMessageEvent(String connectionName, int filteredMessageId) {
    this.connectionName = connectionName;
    this.filteredMessageId = filteredMessageId;
  }

  public final String getConnectionName() {
    return connectionName;
  }

  public final int getFilteredMessageId() {
    return filteredMessageId;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Order is parent data, name, then the id as a 4-byte int; readExternal must read them in
    // exactly this order.
    super.writeExternal(out);
    UtilityFunctions.writeString(out, connectionName);
    out.writeInt(filteredMessageId);
  }

  @Override
  public void readExternal(ObjectInput in, StringBuilder rb) throws IOException, ClassNotFoundException {
    super.readExternal(in, rb);
    connectionName = UtilityFunctions.readString(in, rb);
    filteredMessageId = in.readInt();
  }

  /** Returns an id that will match other ELTFilteredMessageEvent-s and subclasses. */
  @Override
  public int getImplId() {
    // Resolved once, then shared through the static field.
    if (-2 == cachedImplId) {
      cachedImplId = super.getImplId();
    }

    return cachedImplId;
  }

}
