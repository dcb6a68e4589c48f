package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An extension of ELTMessageEvent that allows the passing of an associated
 * Exception with a message.
 */
public final class ELTCallbackEvent extends ELTMessageEvent {

  // -2 while not yet resolved
  private static int cachedImplId = -2;

  protected Exception exception_;

  /** Default constructor. */
  public ELTCallbackEvent() {}

  /** Message text constructor */
  public ELTCallbackEvent(String msgText, Exception e) {
    // The text is turned into a message by the parent through ELTMessage.valueOf; e may be null.
    super(msgText);
    exception_ = e;
  }

  /** Message constructor */
  public ELTCallbackEvent(ELTMessage msg, Exception e) {
    super(msg);
    exception_ = e;
  }

  /** Field Group constructor */
  public ELTCallbackEvent(ELTFieldGroup fg, Exception e) {
    super(fg);
    exception_ = e;
  }

  /** Getters */
  public final Exception getException() {
    return exception_;
  }

  /** Public methods */

  /**
   * Override writeExternal method of parent class.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // The exception goes through Java object serialization after the parent's data, so
    // readExternal must read it at this same point in the stream.
    out.writeObject(exception_);
  }

  /**
   * Override readExternal method of parent class.
   */
  @Override
  public void readExternal(ObjectInput in, StringBuilder rb) throws IOException, ClassNotFoundException {
    super.readExternal(in, rb);
    // Same order as writeExternal: parent message first, then the exception object, which may be
    // null.
    exception_ = (Exception) in.readObject();
  }

  /**
   * Returns an id that will match other ELTCallbackEvent-s and
   * subclasses.
   */
  @Override
  public int getImplId() {
    if (-2 == cachedImplId) {
      cachedImplId = super.getImplId();
    }

    return cachedImplId;
  }
}
