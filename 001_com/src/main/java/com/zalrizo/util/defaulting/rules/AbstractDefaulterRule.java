/*
 * Keeps a rule's ordered actions and comment on top of the nested rules it inherits from the
 * container, and records whether the rule has any real work. Actions added through the constructor
 * or addAction, and nested rules added through addRule, set a flag that subclasses read; comment
 * actions do not set it. Dry runs and field gathering visit the nested rules first, through the
 * container, and then the actions, so later entries win when field keys clash.
 */
package com.zalrizo.util.defaulting.rules;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.actions.IComment;
import com.zalrizo.util.defaulting.actions.IDefaulterAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDefaulterRule extends DefaulterRulesContainer implements IDefaulterRule
{
	protected List<IDefaulterAction> actions_ = new ArrayList<>();
	
	private String comment;
	
	/**
	 * Set once a non-comment action or any nested rule is added; removeActionAt and removeRuleAt
	 * leave it unchanged.
	 */
	protected boolean nonEmptyActionsArePresent_ = false;

	public AbstractDefaulterRule()
    {
    	super();
    }
	
	public AbstractDefaulterRule(IDefaulterAction[] actions, String comment)
    {
	    super();
	    this.comment = comment;
	    // The null check sits in the loop condition, so a null array adds nothing; each element
	    // goes through addAction so the flag is kept up to date.
	    for (int i = 0; (actions != null) && (i < actions.length); i++)
	        addAction(actions[i]);
    }
	
	public int getActionCount()
	{
		return actions_.size();
	}
	
	public IDefaulterAction getActionAt(int index)
	{
		return actions_.get(index);
	}
	
	public IDefaulterAction removeActionAt(int index)
	{
		return actions_.remove(index);
	}

	public void addAction(IDefaulterAction action)
	{
		actions_.add(action);
		// A null action is not an IComment, so it also sets the flag.
		if (!(action instanceof IComment))
			nonEmptyActionsArePresent_ = true;
	}
	
	public void addRule(IDefaulterRule rule)
	{
		super.addRule(rule);
		nonEmptyActionsArePresent_ = true; // no reason to iterate over all of the rules making sure there isnt any real work there
	}
	
	/** This method does not look into other nested rules to see if any actions are present
	 */
	public boolean areNonEmptyActionsPresent()
	{
		return nonEmptyActionsArePresent_; 
	}
	
	public IDefaulterAction[] getActions()
	{
		// Builds a new array on each call, so changing the array does not change the rule's list.
		return actions_.toArray(new IDefaulterAction[actions_.size()]);
	}
	
	public String getComment()
	{
		return comment;
	}
	
	public boolean equals(Object testee)
	{
		if (testee == this)
			return true;
		
		if (testee instanceof AbstractDefaulterRule)
		{
			AbstractDefaulterRule cmp = (AbstractDefaulterRule) testee;
			// Equal only when the inherited check (nested rules and debug mode), the actions in
			// order and the comments all match.
			return super.equals(testee) && actions_.equals(cmp.actions_) && UtilityFunctions.propertiesEqual(getComment(), cmp.getComment());
		}
		return false;
	}
	
	public void runDry(IDefaulterHelper helper) throws DefaulterException
	{
		// Failures are collected instead of thrown at once, so one failing nested rule or action
		// does not hide the errors of the rest; the composite is thrown only if it holds at least
		// one.
		DefaulterCompositeException compositeException = new DefaulterCompositeException();
		try
		{
			super.runDry(helper);
		}
		catch (DefaulterException e)
		{
			compositeException.addException(e);
		}
		for (Object action : actions_)
		{
			try
			{
				((IDefaulterAction) action).runDry(helper);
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
		// Copied into a fresh map before the action maps are merged in.
		Map<Object, Object[]> retVal = super.getFieldsAndValues(dataProvider);
		Map<Object, Object[]> map = null;
		if (retVal != null)
		{
			map = new HashMap<>();
			map.putAll(retVal);
		}
		if (actions_ != null && !actions_.isEmpty())
		{
			if (null == map)
			{
				map = new HashMap<>();
			}
			for (IDefaulterAction action : actions_)
			{
				if (null != action)
				{
					// Merged in list order with putAll, so a later map replaces earlier values for
					// the same field: nested rules giving {A:[1]} and an action giving {A:[2]} end
					// as {A:[2]}.
					Map<Object, Object[]> mapAction = action.getFieldsAndValues(dataProvider);
					if (null != mapAction)
					{
						map.putAll(mapAction);
					}
				}
			}
		}
		return map;
	}
}
