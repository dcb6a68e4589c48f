/*
 * Adds expression filtering to delta triggers. An entity is considered only when both the spec's
 * matching and filter conditions hold for its source record. The default firing text is built by
 * the spec from the previous and actual values held by the delta base class.
 */
package com.zalrizo.report.trigger.delta;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.trigger.IRPTTriggerElementSpec;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.RPTConditionTriggerElement;

public abstract class RPTDeltaExprTriggerElement extends RPTDeltaTriggerElement {

  public RPTDeltaExprTriggerElement(IRPTTriggerElementSpec spec) throws RPTElementStructureException {
    super(spec);
  }

  protected boolean isEntityAccepted(IRPTTriggerEntity entity) {
    RPTDeltaExprTriggerElementSpec spec = getTriggerSpec();
    // Matching is checked first, and a false result rejects the entity without evaluating the
    // filter.
    if (!spec.getMatchingCondition().getBooleanValue(entity.getSourceRecord())) return false;
    if (!spec.getFilterCondition().getBooleanValue(entity.getSourceRecord())) return false;
    return true;
  }

  protected String createDefaultFiringInfo(RPTConditionTriggerElement.EventInfoValueFiller eventInfoValueFiller) {
    return getTriggerSpec().createDefaultFiringInfo(prevValue_, actualValue_);
  }

  private RPTDeltaExprTriggerElementSpec getTriggerSpec() {
    return (RPTDeltaExprTriggerElementSpec)spec_;
  }

  protected void onRecordContextChanged() {
    getTriggerSpec().getMatchingCondition().reset();
  }

}
