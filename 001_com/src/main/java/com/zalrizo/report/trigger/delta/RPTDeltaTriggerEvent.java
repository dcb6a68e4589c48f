/*
 * An event raised when a delta trigger fires. It carries the entity's last evaluated and last
 * fired values and serialises them after the fields of the base event.
 */
package com.zalrizo.report.trigger.delta;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.trigger.RPTEntityTriggerEvent;
import com.zalrizo.util.value.Value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTDeltaTriggerEvent extends RPTEntityTriggerEvent {

  static final long serialVersionUID = 8579186245378765149L;

  private Value lastEvaluatedValue;
  private Value lastFiredValue;

  /**
   * Leaves both values null until readExternal fills them.
   */
  public RPTDeltaTriggerEvent() {
  }

  public RPTDeltaTriggerEvent(Object source, Object sourceElementID, String triggerDescription,
      String matchedSetDescription, String firingInfo, IRPTRecord outputRecord, Value lastEvaluatedValue,
      Value lastFiredValue, int actionType, long time) {
    super(source, sourceElementID, triggerDescription, matchedSetDescription, firingInfo, outputRecord, actionType, time);
    this.lastEvaluatedValue = lastEvaluatedValue;
    this.lastFiredValue = lastFiredValue;

  }

  public Value getLastEvaluatedValue() {
    return lastEvaluatedValue;
  }

  public Value getLastFiredValue() {
    return lastFiredValue;
  }

  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // The two values are written after the base event's data in this order, and readExternal must
    // read them back in the same order.
    lastEvaluatedValue.writeExternal(out);
    lastFiredValue.writeExternal(out);
  }

  public void readExternal(final ObjectInput in, StringBuilder errorMessage) throws IOException,
      ClassNotFoundException {
    super.readExternal(in, errorMessage);
    // New Value objects are created before reading, because an instance built by the no-arg
    // constructor has both fields null.
    lastEvaluatedValue = new Value();
    lastEvaluatedValue.readExternal(in);
    lastFiredValue = new Value();
    lastFiredValue.readExternal(in);
  }

  protected String toStringImpl() {
    StringBuilder sb = new StringBuilder(super.toStringImpl());
    sb.append("\nFiring Info: " + getFiringInfo());
    sb.append("\nLast Value: " + lastEvaluatedValue);
    return sb.toString();
  }
}
