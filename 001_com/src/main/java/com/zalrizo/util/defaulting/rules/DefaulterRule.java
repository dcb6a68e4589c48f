/*
 * A conditional rule that adds a condition and an optional else rule to the actions and nested
 * rules it inherits. shouldPerform answers false when no work is recorded, true when there is no
 * condition, and otherwise the condition's result under a debug mode built from the rule's own
 * mode and the caller's default. Dry runs and field gathering extend the inherited walk with the
 * condition and then the else rule. toString prints the tree indented by depth, with the else
 * branch at the same depth as its rule. No method here chooses between this rule and its else
 * rule; the else rule is only stored and exposed.
 */
package com.zalrizo.util.defaulting.rules;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.actions.IDefaulterAction;
import com.zalrizo.util.defaulting.rules.conditions.IDefaulterRuleCondition;

import java.util.HashMap;
import java.util.Map;

public class DefaulterRule extends AbstractDefaulterRule
{
    private IDefaulterRuleCondition condition;

    private IDefaulterRule          elseRule;

    public DefaulterRule(String comment)
    {
        // Only the two-argument constructor matches, so this builds a rule with no actions, which
        // reports no work until actions or rules are added.
        this(null, comment);
    }

    public DefaulterRule(IDefaulterAction[] actions, String comment)
    {
        // A null condition makes the rule perform unconditionally whenever it has work.
        this(null, actions, comment);
    }

    public DefaulterRule(IDefaulterRuleCondition condition, IDefaulterAction[] actions, String comment)
    {
        super(actions, comment);
        setCondition(condition);
    }

    public boolean shouldPerform(IDefaulterDataProvider dataProvider, DebugMode defaultMode) throws DefaulterException
    {
    	// nothing to perform without actions or nested rules
    	if (!nonEmptyActionsArePresent_)
    		return false;
    	
        IDefaulterRuleCondition condition = getCondition();
        // The rule's own debug mode, which may be null, and the caller's default go to
        // DebugMode.getDebugMode, and the condition is evaluated under the mode it returns.
        return (condition == null) ? true : condition.evaluate(dataProvider, DebugMode.getDebugMode(getDebugMode(), defaultMode));
    }

    public IDefaulterRuleCondition getCondition()
    {
        return condition;
    }

    public void setCondition(IDefaulterRuleCondition condition)
    {
        this.condition = condition;
    }

    public IDefaulterRule getElseRule()
    {
        return elseRule;
    }

    public void setElseRule(IDefaulterRule elseRule)
    {
        this.elseRule = elseRule;
    }

    public boolean equals(Object testee)
    {
        if (testee == this)
            return true;

        if (testee instanceof DefaulterRule)
        {
            DefaulterRule cmp = (DefaulterRule) testee;
            // Condition and else rule must match as well as everything the parent classes compare.
            return super.equals(testee) && UtilityFunctions.propertiesEqual(condition, cmp.condition) && UtilityFunctions.propertiesEqual(elseRule, cmp.elseRule);
        }

        return false;
    }

    public String toString()
    {
        return toString("");
    }

    public String toString(String indent)
    {
        // The header line is the condition's text, or "Unconditionally" when there is none.
        StringBuilder sb = new StringBuilder(indent + (getCondition() != null ? getCondition() : "Unconditionally") + "\n");

        int count = getRuleCount();
        {
            for (int i = 0; i < count; i++)
            {
                IDefaulterRule rule = getRuleAt(i);
                // Nested DefaulterRules print recursively four spaces deeper; any other rule type
                // prints through its own toString on one line.
                sb.append((rule instanceof DefaulterRule) ? ((DefaulterRule) rule).toString(indent + "    ") : indent + "    " + rule).append("\n");
            }
        }

        count = getActionCount();
        {
            for (int i = 0; i < count; i++)
            {
                IDefaulterAction action = getActionAt(i);
                // Actions are indented two spaces, less than nested rules.
                sb.append(indent).append("  ").append(action).append("\n");
            }
        }
        if (elseRule != null)
        {
            sb.append(indent).append("else \n");
            // The else rule prints at this rule's indent, so the branch lines up with the rule it
            // belongs to.
            sb.append((elseRule instanceof DefaulterRule) ? ((DefaulterRule) elseRule).toString(indent) : indent + elseRule);
        }

        return sb.toString();
    }
    
	public void runDry(IDefaulterHelper helper) throws DefaulterException
	{
		DefaulterCompositeException compositeException = new DefaulterCompositeException();
		try
		{
			// Errors from the inherited run arrive already wrapped in one composite, which is
			// added as a single entry.
			super.runDry(helper);
		}
		catch (DefaulterException e)
		{
			compositeException.addException(e);
		}
        try
        {
            IDefaulterRuleCondition condition = getCondition();
            if (condition != null)
            	condition.runDry(helper);
        }
		catch (DefaulterException e)
		{
			compositeException.addException(e);
		}
        if (elseRule != null)
        {
    		try
    		{
    			elseRule.runDry(helper);
    		}
    		catch (DefaulterException e)
    		{
    			compositeException.addException(e);
    		}
        }
		if (compositeException.getExceptionCount() > 0)
			throw compositeException;
	}
	
	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider)
	{
		// Fields from nested rules and actions, then the condition, then the else rule, are merged
		// in that order, with later keys replacing earlier ones; both branches contribute whatever
		// the condition would decide.
		Map<Object, Object[]> outputMap = new HashMap<>();
		Map<Object, Object[]> map = super.getFieldsAndValues(dataProvider);
		if (map != null)
		{
			outputMap.putAll(map);
		}
		if (null != condition)
		{
			map = condition.getFieldsAndValues(dataProvider);
			if (null != map)
			{
				outputMap.putAll(map);
			}
		}
		if (null != elseRule)
		{
			map = elseRule.getFieldsAndValues(dataProvider);
			if (null != map)
			{
				outputMap.putAll(map);
			}
		}
		return outputMap;
	}
}
