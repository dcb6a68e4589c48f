/*
 * Gives false-to-true triggers their tests from boolean expressions: matching and firing both
 * evaluate the spec's compiled conditions against the entity's source record. The spec is cast to
 * RPTFalseToTrueExprTriggerElementSpec on each access, so the element needs a spec of that type.
 */
package com.zalrizo.report.trigger.falsetotrue;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.trigger.IRPTTriggerElementSpec;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.RPTConditionTriggerElement;

public abstract class RPTFalseToTrueExprTriggerElement extends RPTFalseToTrueTriggerElement{

	public RPTFalseToTrueExprTriggerElement(IRPTTriggerElementSpec spec) throws RPTElementStructureException {
		super(spec);
	}
	
	
	protected boolean isEntityAccepted(IRPTTriggerEntity ent) {
		return getTriggerSpec().getMatchingCondition().getBooleanValue(ent.getSourceRecord());
	}

	protected boolean evaluate(IRPTTriggerEntity entity) {
		return getTriggerSpec().getFiringCondition().getBooleanValue(entity.getSourceRecord());
	}
	
	/**
	 * The firing info text is rendered from the firing condition, with the filler supplying the
	 * values.
	 */
	protected String createDefaultFiringInfo(RPTConditionTriggerElement.EventInfoValueFiller filler){
		return getTriggerSpec().getFiringCondition().toString(filler);
	}
	
    private RPTFalseToTrueExprTriggerElementSpec getTriggerSpec() {
		return (RPTFalseToTrueExprTriggerElementSpec)spec_;
	}
    
	/**
	 * Both cached conditions belong to the spec, so resetting them here clears state held for
	 * whatever last used them.
	 */
	protected void onRecordContextChanged() {
		getTriggerSpec().getFiringCondition().reset();
		getTriggerSpec().getMatchingCondition().reset();
	}
}
