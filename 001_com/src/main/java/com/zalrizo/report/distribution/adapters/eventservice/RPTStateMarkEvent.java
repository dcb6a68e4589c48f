/*
 * Turns a state topic name into an event; the adapter sends it through its master publisher just
 * before the first event of that state, and the event serializes its parent's fields followed by
 * the topic name.
 */
package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Mark event published to the primary topic before the first event of a state topic.
 */
public class RPTStateMarkEvent extends RPTEvent {

  static final long serialVersionUID = -5185797847540855727L;
  private String stateTopicName;

  /**
   * Leaves the topic name null until readExternal fills it in.
   */
  public RPTStateMarkEvent() {}

  public RPTStateMarkEvent(Object o, String stateTopicName) {
    super(o, false);
    this.stateTopicName = stateTopicName;
  }

  public String getStateTopicName() {
    return stateTopicName;
  }

  // ................................................................
  // Externalizable interface implementation.
  // ................................................................

  @Override
  public void writeExternal(ObjectOutput stream) throws IOException {
    super.writeExternal(stream);
    // Written after the parent's fields, so readExternal must read it at that same position.
    UtilityFunctions.writeString(stream, stateTopicName);
  }

  @Override
  public void readExternal(ObjectInput stream, StringBuilder inputErrors) throws IOException, ClassNotFoundException {
    super.readExternal(stream, inputErrors);
    stateTopicName = UtilityFunctions.readString(stream, inputErrors);
  }
}
