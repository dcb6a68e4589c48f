/*
 * Holds the matching and firing expression strings for expression-based false-to-true trigger
 * specs and builds compiled conditions from them on demand. checkStructure validates both
 * expressions by parsing them against the field metadata after expanding system variables. The two
 * condition getters create their condition on first use and reuse it afterwards. Equality and hash
 * code extend those of the superclass with the two expression strings.
 */
package com.zalrizo.report.trigger.falsetotrue;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

import java.util.Set;

public abstract class RPTFalseToTrueExprTriggerElementSpec extends RPTFalseToTrueTriggerElementSpec{
	private static final long serialVersionUID = 1L;
	protected String matchingExpr_;
	protected String firingExpr_;
	
	/**
	 * Transient, so they are not serialized; after deserialization they start as null and are
	 * rebuilt by the next getter call.
	 */
	private transient RPTCompilableExpression matchingConditionCache;
	private transient RPTCompilableExpression firingConditionCache;
	
	public RPTFalseToTrueExprTriggerElementSpec(Object id, String matchingExpr, String firingExpr,
			String template, 
			String matchingTemplate,
			String firingTemplate,
			Object metaDataName,
			Object[] outputFields,
			int[] acceptedSourceActions) {
		super(id, 	
			  template, 
	          matchingTemplate,
	          firingTemplate, 
	          metaDataName, 
	          outputFields,
	          acceptedSourceActions);
		matchingExpr_ = matchingExpr;
		firingExpr_ = firingExpr;
	}
	
	public String getMatchedExpression() {
		return matchingExpr_;
	}
	
	public String getEvaluateExpression() {
		return firingExpr_;
	}
	
	public void checkStructure() throws RPTElementStructureException {
		super.checkStructure();

		try {
			// The parsed expressions are discarded; parsing only serves to surface an
			// ExprException, which is wrapped as a structure error.
			new ValueBoolExpr(getFieldsMetaData(), SecurityUtilities.expandSystemVariables(matchingExpr_));
			new ValueBoolExpr(getFieldsMetaData(), SecurityUtilities.expandSystemVariables(firingExpr_));
		} catch (ExprException e) {
			throw new RPTElementStructureException(e);
		}
	}
	
	public RPTCompilableExpression getMatchingCondition() {
		if(matchingConditionCache == null){
			// Built once from the string held now; a later change to matchingExpr_ does not reach
			// an already built condition.
			matchingConditionCache = createCondition(matchingExpr_);
		}
		return matchingConditionCache;
	}

	public RPTCompilableExpression getFiringCondition() {
		if(firingConditionCache == null){
			firingConditionCache = createCondition(firingExpr_);
		}
		return firingConditionCache;
	}
	
	public int hashCode(){
		// A null expression contributes 1234 in place of its hash code, keeping the value
		// consistent with equals, which treats two nulls as equal.
		return (super.hashCode() * 31
			+ (matchingExpr_!=null ? matchingExpr_.hashCode() : 1234)) * 31
				+ (firingExpr_!=null ? firingExpr_.hashCode() : 1234);
	}
	
	public boolean equals(Object obj){
		boolean superEquals = super.equals(obj);
		if(superEquals){
			// The cast holds only if super.equals returns true solely for objects of this type.
			RPTFalseToTrueExprTriggerElementSpec converted = (RPTFalseToTrueExprTriggerElementSpec) obj;
			if(matchingExpr_ == null ? converted.getMatchedExpression() != null : ! matchingExpr_.equals(converted.getMatchedExpression())){
				return false;
			}else if(firingExpr_ == null ? converted.getEvaluateExpression() != null : ! firingExpr_.equals(converted.getEvaluateExpression())){
				return false;
			}else{
				return true;
			}			
		}else{
			return false;
		}

	}

	protected String toStringImpl() {
		StringBuilder builder =  new StringBuilder(super.toStringImpl());
		builder.append("\nFiring expression: ").append(firingExpr_);
		builder.append("\nMatched expression: ").append(matchingExpr_);
		return builder.toString();
	}
	
	public String getShortDescription() {
		// The "; " separator appears only when both expressions are non-empty: "a>1" and "b<2"
		// give "a>1; b<2", while an empty firing expression gives just "a>1".
		boolean addSeparator = firingExpr_ !=null 
			&& firingExpr_.length() > 0 
			&& matchingExpr_ !=null 
			&& matchingExpr_.length() > 0;
		return matchingExpr_ + (addSeparator ? "; " : "") + firingExpr_;
	}

	public Set<String> getFieldNames(){
		// Field names from both conditions are added to the superclass set; calling this also
		// builds any condition not yet created.
		Set<String> fields = super.getFieldNames();
		UtilityFunctions.addAll(fields, getMatchingCondition().getFieldNames());
		UtilityFunctions.addAll(fields, getFiringCondition().getFieldNames());
		return fields;
	}
}
