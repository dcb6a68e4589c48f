/*
 * Holds the settings of a tree delta trigger: everything from the expression delta spec plus a
 * level identifier. The identifier takes part in equality, the hash code, the default firing text
 * and clones. Two specs that differ only in level are therefore distinct.
 */
package com.zalrizo.report.trigger.delta.tree;

import com.zalrizo.report.trigger.delta.RPTDeltaExprTriggerElementSpec;
import com.zalrizo.report.trigger.delta.RPTDeltaTriggerElementSpec;
import com.zalrizo.report.trigger.util.tree.IRPTTreeTriggerSpec;
import com.zalrizo.util.value.Value;

public class RPTDeltaTreeTriggerElementSpec extends
		RPTDeltaExprTriggerElementSpec implements IRPTTreeTriggerSpec {

	static final long serialVersionUID = -7011991391147739636L;
	
	private Object levelIdentifier;

	public RPTDeltaTreeTriggerElementSpec(Object triggerId,
			String matchingExpr, String filterExpr,
			String triggerOutputTemplate,
			String matchedEntityOutputTemplate,
			String firingInfoOutputTemplate,
			Object deltaFieldName, RPTDeltaTriggerElementSpec.DeltaOperation deltaOperation,
			double delta, boolean deltaAbsolute, int deltaCalculationMode,
			Object metaDataId, Object[] outputFieldIds,  int[] acceptedSourceActions, 
			Object levelIdentifier, boolean simpleMode) {
		super(triggerId, matchingExpr, filterExpr,
				triggerOutputTemplate, matchedEntityOutputTemplate,
				firingInfoOutputTemplate, deltaFieldName,
				deltaOperation, delta, deltaAbsolute, deltaCalculationMode,
				metaDataId, outputFieldIds, acceptedSourceActions, simpleMode);
		this.levelIdentifier = levelIdentifier;
	}

	public Object getLevelIdentifier() {
		return levelIdentifier;
	}
	
	public int hashCode() {
		// Mixes the parent hash with the level's hash, using 1234 for a null level. For example, a
		// parent hash of 10 with level "L" (hash 76) gives 10*31+76 = 386, and with no level it
		// gives 310+1234 = 1544.
		return super.hashCode() * 31 + 
				(levelIdentifier != null ? levelIdentifier.hashCode() : 1234);
	}
	
	public boolean equals(Object obj) {
		boolean res = super.equals(obj);
		if (res) {
			// The cast assumes super.equals returns true only when obj is also a tree delta spec.
			RPTDeltaTreeTriggerElementSpec anotherSpec = 
				(RPTDeltaTreeTriggerElementSpec) obj;
			// Two null levels count as equal; a null level and a non-null level do not.
			if (this.levelIdentifier != null) {
				res = this.levelIdentifier.equals(anotherSpec.levelIdentifier);
			} else {
				res = anotherSpec.levelIdentifier == null;
			}
		}
		return res;
	}
	
	protected String createDefaultFiringInfo(Value deltaOld, Value deltaNew) {
		// Appends the level to the parent's firing text, for example " on level 2" for identifier
		// 2, or " on level null" when no level is set.
		return super.createDefaultFiringInfo(deltaOld, deltaNew) + 
			" on level " + getLevelIdentifier();
	}

	public Object clone() {
		return new RPTDeltaTreeTriggerElementSpec(
				triggerId_, matchingExpr_, filterExpr_, triggerOutputTemplate_,
				matchedEntityOutputTemplate_, firingInfoOutputTemplate_,
				deltaFieldName_, deltaOperation_, delta_, deltaAbsolute_, 
				deltaCalculationMode_, metaDataId_, outputFieldIds_, 
				acceptedSourceActions_, levelIdentifier, simpleMode_);
	}

}
