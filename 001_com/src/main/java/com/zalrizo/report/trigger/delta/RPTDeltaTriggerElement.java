/*
 * Tracks the previous values of one field for each matched entity and fires when the change meets
 * the spec's rule. processEntity fills actualValue_ from the entity, and evaluate compares it with
 * the last matched or last fired value held in that entity's EntityValue. Both stored values are
 * then updated. In simple mode any change of the string value fires; otherwise the numeric delta,
 * optionally absolute or relative, is compared with the threshold.
 */
package com.zalrizo.report.trigger.delta;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.trigger.IRPTTriggerElementSpec;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.RPTBaseTriggerEvent;
import com.zalrizo.report.trigger.RPTEntityTriggerElement;
import com.zalrizo.report.trigger.RPTEntityTriggerEvent;
import com.zalrizo.util.value.Value;

public abstract class RPTDeltaTriggerElement extends RPTEntityTriggerElement {

  /**
   * Element-wide scratch values: actualValue_ holds the field value of the entity being processed
   * and prevValue_ the value it was compared against, which the default firing text reads.
   */
  protected Value prevValue_ = createValue();
  protected Value actualValue_ = createValue();

  public RPTDeltaTriggerElement(IRPTTriggerElementSpec spec) throws RPTElementStructureException {
    super(spec);
  }

  private Value createValue() {
    // type 3 holds a string (simple mode), type 2 a double
    Value result = new Value(getDeltaSpec().isSimpleMode() ? 3 : 2);
    // Starts as an empty string or NaN. In numeric mode a NaN previous value makes the first delta
    // NaN, so only NON_EQUAL can fire for a new entity.
    result.setValue(getDeltaSpec().isSimpleMode() ? "" : (Object)new Double(Double.NaN));
    return result;
  }

  protected boolean processEntity(IRPTTriggerEntity entity, IEntityValue value, boolean isCalculationNeeded) {
    // evaluate runs only when a delta field is set and the entity filled actualValue_ with it.
    final boolean isFired = getDeltaSpec().getDeltaFieldName() != null
        && entity.fillValue(getDeltaSpec().getDeltaFieldName(), actualValue_) && evaluate(value);
    // Captured before the stored values change below, so it is the value this call compared
    // against.
    prevValue_.setValue(getPreviousValue((EntityValue)value));
    // The last fired value moves only on firing or when the caller asks for it, while the last
    // matched value is updated on every call. This difference is what separates the two
    // calculation modes.
    if (isFired || isCalculationNeeded) {
      ((EntityValue)value).setLastFiredValue(actualValue_);
    }
    ((EntityValue)value).setLastMatchedValue(actualValue_);
    return isFired;
  }

  protected boolean evaluate(IEntityValue u) {
    if (getDeltaSpec().isSimpleMode()) {
      Value prevValue = getPreviousValue((EntityValue)u);
      return !actualValue_.equals(prevValue);
    } else {

      double delta = actualValue_.doubleValue() - getPreviousValue((EntityValue)u).doubleValue();
      double comparingValue = getDeltaSpec().getDeltaValue();
      if (getDeltaSpec().isDeltaAbsolute()) {
        delta = Math.abs(delta);
        comparingValue = Math.abs(comparingValue);
      }

      switch (getDeltaSpec().getDeltaOperation()) {
      case EQUAL:
        return delta == comparingValue;
      case GREATER:
        return delta > comparingValue;
      case LESS:
        return delta < comparingValue;
      case GREATER_OR_EQUAL:
        return delta >= comparingValue;
      case LESS_OR_EQUAL:
        return delta <= comparingValue;
      case NON_EQUAL:
        return delta != comparingValue;
      case GREATER_REL:
        // The relative modes take the delta as a percentage of the actual value. For example,
        // actual 120 and previous 100 give 20*100/120 ≈ 16.7, and an actual of 0 makes the ratio
        // infinite or NaN.
        return (delta * 100d) / actualValue_.doubleValue() > comparingValue;
      case LESS_REL:
        return (delta * 100d) / actualValue_.doubleValue() < comparingValue;
      default:
        return false;
      }
    }
  }

  protected Value getPreviousValue(EntityValue u) {
    // CALCULATE_DELTA_SINCE_LAST_CHANGE compares with the last matched value; any other mode uses
    // the last fired value.
    return getDeltaSpec().getDeltaCalculationMode() == RPTDeltaTriggerElementSpec.CALCULATE_DELTA_SINCE_LAST_CHANGE ? u.getLastMatchedValue() : u.getLastFiredValue();
  }

  protected RPTBaseTriggerEvent generateTriggerEvent(IRPTTriggerEntity entity) {
    EntityValue eu = (EntityValue)getEntityValue(entity);
    RPTDeltaTriggerEvent generatedEvent = new RPTDeltaTriggerEvent(this, getId(), createTriggerDescription(entity),
        createMatchedEntityKeyDescription(entity), createFiringInfo(entity), createOutputRecord(entity),
        new Value(eu.getLastMatchedValue()), new Value(eu.getLastFiredValue()), entity.getActionType(), getTimeFired());

    eu.setEvent(generatedEvent);
    return generatedEvent;
  }

  private RPTDeltaTriggerElementSpec getDeltaSpec() {
    return (RPTDeltaTriggerElementSpec)spec_;
  }

  protected IEntityValue createEntityValue() {
    return new EntityValue();
  }

  protected class EntityValue implements IEntityValue {

    private RPTEntityTriggerEvent event;
    private Value lastMatchedValue;
    private Value lastFiredValue;

    public EntityValue() {
      super();
      lastMatchedValue = createValue();
      lastFiredValue = createValue();
    }

    public void setEvent(RPTEntityTriggerEvent event) {
      this.event = event;
    }

    public RPTEntityTriggerEvent getEvent() {
      return event;
    }

    public Value getLastMatchedValue() {
      return lastMatchedValue;
    }

    /**
     * Copies the number or string into the held Value rather than keeping the argument, so later
     * changes to actualValue_ don't alter it. A null argument resets the value to the initial
     * empty string or NaN.
     */
    public void setLastMatchedValue(Value lastValue) {
      if(lastValue==null){
        this.lastMatchedValue = createValue();
      }else if(Value.canHaveNumericRepresentation(lastValue.type())){
          this.lastMatchedValue.setValue(lastValue.doubleValue());
      }else{
        this.lastMatchedValue.setValue(lastValue.stringValue());
      }
    }

    public Value getLastFiredValue() {
      return lastFiredValue;
    }

    public void setLastFiredValue(Value lastFiredValue) {
      if(lastFiredValue==null){
        this.lastFiredValue = createValue();
      }else if(Value.canHaveNumericRepresentation(lastFiredValue.type())){
        this.lastFiredValue.setValue(lastFiredValue.doubleValue());
      }else{
        this.lastFiredValue.setValue(lastFiredValue.stringValue());
      }
    }

    public String toString() {
      StringBuilder res = new StringBuilder();
      res.append("[");
      res.append("Last Matched Value = ").append(lastMatchedValue);
      res.append("\t");
      res.append("Last Fired Value = ").append(lastFiredValue);
      res.append("]");

      return res.toString();
    }

  }
}
