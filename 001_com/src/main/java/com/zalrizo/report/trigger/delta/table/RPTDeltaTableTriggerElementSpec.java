/*
 * Holds the settings of a table delta trigger, all kept by the inherited expression delta spec. It
 * adds only a constructor and a clone that keeps this concrete type.
 */
package com.zalrizo.report.trigger.delta.table;

import com.zalrizo.report.trigger.delta.RPTDeltaExprTriggerElementSpec;
import com.zalrizo.report.trigger.delta.RPTDeltaTriggerElementSpec;

public class RPTDeltaTableTriggerElementSpec extends RPTDeltaExprTriggerElementSpec {

	static final long serialVersionUID = 2987955033487098368L;
	
	public RPTDeltaTableTriggerElementSpec(Object triggerId,
			String matchingExpr, String filterExpr,
			String triggerOutputTemplate,
			String matchedEntityOutputTemplate, String firingInfoOutputTemplate,
			Object deltaFieldName, RPTDeltaTriggerElementSpec.DeltaOperation deltaOperation,
			double delta, boolean deltaAbsolute, int deltaCalculationMode,
			Object metaDataId, Object [] outputFieldIds, int[] acceptedSourceActions, boolean simpleMode) {
		super(triggerId, matchingExpr, filterExpr,
				triggerOutputTemplate, matchedEntityOutputTemplate,
				firingInfoOutputTemplate, deltaFieldName,
				deltaOperation, delta, deltaAbsolute, deltaCalculationMode, metaDataId,
				outputFieldIds, acceptedSourceActions, simpleMode);
	}

	/**
	 * Rebuilds the spec through the constructor from the inherited fields, in constructor order,
	 * so the copy is a table spec rather than the parent type.
	 */
	public Object clone() {
		return new RPTDeltaTableTriggerElementSpec(
				triggerId_, matchingExpr_, filterExpr_, triggerOutputTemplate_,
				matchedEntityOutputTemplate_, firingInfoOutputTemplate_,
				deltaFieldName_, deltaOperation_, delta_, deltaAbsolute_, 
				deltaCalculationMode_, metaDataId_, outputFieldIds_, 
				acceptedSourceActions_, simpleMode_);
	}

}
