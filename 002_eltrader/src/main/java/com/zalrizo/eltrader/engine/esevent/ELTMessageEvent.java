package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.extern.IESExtExportableEvent;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Events carrying one ELTMessage, which can also be exchanged with external systems in its
 * unordered string form.
 */
public abstract class ELTMessageEvent extends ESEventBase implements IESExtExportableEvent {
  protected ELTMessage msg_;

  public ELTMessageEvent() {
    // intentionally empty
  }

  public ELTMessageEvent(ELTMessage msg) {
    this();
    msg_ = msg;
  }

  protected ELTMessageEvent(String msgString) {
    this(ELTMessage.valueOf(msgString));
  }

  protected ELTMessageEvent(ELTFieldGroup fg) {
    this(ELTMessage.valueOf(fg));
  }

  public final ELTMessage getBaseMessage() {
    return msg_;
  }

  /**
   * Override writeExternal method of parent class.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The type comes before the body so readExternal can create the right message class before
    // reading the body; msg_ must be non-null.
    UtilityFunctions.writeString(out, msg_.msgType());
    msg_.writeExternal(out);
  }

  /**
   * Override readExternal method of parent class.
   */
  @Override
  public void readExternal(ObjectInput in, StringBuilder rb) throws IOException, ClassNotFoundException {
    String msgType = UtilityFunctions.readString(in, rb);
    // An unknown type yields null from the factory; the body is then left unread and an
    // IllegalStateException is raised.
    msg_ = ELTMessageFactory.createMessageWithoutRep(msgType);

    if (null != msg_) {
      msg_.readExternal(in, rb);
    } else {
      throw new IllegalStateException(getClass().getName() + " is unable to create a message for msgType="
          + msgType);
    }
  }

  /**
   * Set the data passed from external system into ELTMessageEvent.
   */
  public void setDataFromExternal(String data) {
    // Replaces the current message; no check is made that it suits the subclass.
    msg_ = ELTMessage.valueOf(data);
  }

  /** Set the data passed from external system into ELTMessageEvent. */
  public void setDataFromExternal(ELTMessage msg) {
    msg_ = msg;
  }

  /** Get the data that will be passed to external systems. */
  public String getDataForExternal() {
    try {
      return msg_.stringValueUnordered();
    } catch (IOException e) {
      // The IOException is wrapped unchecked, so this method declares no exception.
      throw new IllegalStateException(e);
    }
  }

}
