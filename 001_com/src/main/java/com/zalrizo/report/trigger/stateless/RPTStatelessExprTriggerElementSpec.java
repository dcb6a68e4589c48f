/*
 * Holds a trigger's condition as expression text and turns it into a compiled condition on demand.
 * checkStructure parses the text with system variables expanded, only to reject bad expressions.
 * getCondition builds the compiled form once through createCondition and returns it on later
 * calls. Equality, hashing and descriptions include the expression, and field names include those
 * of its condition.
 */
package com.zalrizo.report.trigger.stateless;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

import java.util.Set;

public abstract class RPTStatelessExprTriggerElementSpec extends RPTStatelessTriggerElementSpec
{
    private static final long serialVersionUID = 9122134004298541912L;
	
	protected String expression_;
	
	/**
	 * This field is transient, so a deserialized or newly constructed spec starts with null here
	 * and builds the condition on its first getCondition call.
	 */
	private transient RPTCompilableExpression compiledCondition;
	
	public RPTStatelessExprTriggerElementSpec (Object triggerId, String expression, String triggerOutputTemplate, String firingInfoOutputTemplate, Object metaDataId, Object[] outputFieldIds, int[] acceptedSourceActions)
	{
		super (triggerId,triggerOutputTemplate,firingInfoOutputTemplate,metaDataId,outputFieldIds,acceptedSourceActions);
		
		expression_ = expression;
	}
	
	public String getExpression ()
	{
		return expression_;
	}

	public void checkStructure () throws RPTElementStructureException
	{
		super.checkStructure ();
		try
		{
			// The parsed expression is discarded, and a parse error is rethrown as a structure
			// error.
			new ValueBoolExpr (getFieldsMetaData (), SecurityUtilities.expandSystemVariables (expression_));
		}
		catch (ExprException ex)
		{
			throw new RPTElementStructureException (ex);
		}
	}
	
	public RPTCompilableExpression getCondition ()
	{
		if (compiledCondition == null)
			compiledCondition = createCondition (expression_);
		return compiledCondition;
	}
	
	public int hashCode ()
	{
		// A null expression adds a fixed 1234, so specs with a null expression and equal parent
		// hashes hash alike.
		return super.hashCode () * 31 + (expression_!=null?expression_.hashCode ():1234); 
	}
	
	public boolean equals (Object obj)
	{
		boolean equals = super.equals (obj);
		if (equals)
		{
			RPTStatelessExprTriggerElementSpec spec = (RPTStatelessExprTriggerElementSpec)obj;
			if (expression_ == null ? spec.expression_ != null : !expression_.equals (spec.expression_))
				return false;
		}
		return equals;
	}
	
	protected String toStringImpl ()
	{
		return super.toStringImpl () + "\nExpression: " + expression_;
	}
	
	public String getShortDescription ()
	{
		return expression_;
	}

	public Set<String> getFieldNames ()
	{
		// Calling this builds the condition if it is not built yet, then adds its field names to
		// the set from super.
		Set result = super.getFieldNames ();
		UtilityFunctions.addAll (result, getCondition ().getFieldNames ());
		return result;
	}
}
