/*
 * Holds an ordered list of nested rules together with an optional debug mode and a resource
 * string, and is the base the rule classes build on. Rules keep insertion order, and addRules
 * appends another container's rules through addRule, so subclasses that override addRule see each
 * merged rule. Dry runs and field gathering visit each rule in list order, collecting errors or
 * merging maps as they go.
 */
package com.zalrizo.util.defaulting.rules;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaulterRulesContainer implements IDefaulterRulesContainer
{
    protected List<IDefaulterRule> rules_ = new ArrayList<>();
	private DebugMode debugMode;
    private String    resource;

    public DefaulterRulesContainer()
    {
        // A null array leaves the rule list empty.
        this(null);
    }

    public DefaulterRulesContainer(IDefaulterRule[] rules)
    {
        if (null != rules)
        {
            UtilityFunctions.addAll(rules_, rules);
        }
    }
    
    public int getRuleCount()
    {
        return rules_.size();
    }
    
    public void addRule(IDefaulterRule rule)
    {
        rules_.add(rule);
    }
    
    /** Merges all the rules in the container into the current rule list.
     */
    public void addRules(IDefaulterRulesContainer drc)
    {
    	// The count is read once, so merging a container into itself stops at the original size:
    	// two rules become four instead of looping forever.
    	int count = drc.getRuleCount();
    	for (int i = 0; i < count; i++)
    		addRule(drc.getRuleAt(i));
    }
    
    public IDefaulterRule getRuleAt(int index)
    {
        return rules_.get(index);
    }
    
    public IDefaulterRule removeRuleAt(int index)
    {
        return rules_.remove(index);
    }
    
    public IDefaulterRule[] getRules()
    {
    	return rules_.toArray(new IDefaulterRule[rules_.size()]);
    }
    
    public boolean equals(Object testee)
    {
    	if (testee == this)
    		return true;
    	// Only the rules and the debug mode are compared; the resource plays no part.
    	return (testee instanceof DefaulterRulesContainer) && rules_.equals(((DefaulterRulesContainer) testee).rules_) && UtilityFunctions.propertiesEqual(debugMode, ((DefaulterRulesContainer) testee).debugMode);
    }
    
    /**
     * With no mode set the caller's default is used; any set mode other than None means debug, so
     * a default of false with a non-None mode gives true.
     */
    protected boolean isDebug(boolean defaultDebugMode)
    {
        boolean isDebug = defaultDebugMode;
        if (debugMode != null)
            isDebug = !(debugMode == DebugMode.None);
        return isDebug;
    }

    public DebugMode getDebugMode()
    {
        return debugMode;
    }

    public void setDebugMode(DebugMode debugMode)
    {
        this.debugMode = debugMode;
    }

    public void setResource(String resource)
    {
        this.resource = resource;
    }

    public String getResource()
    {
        return resource;
    }
    
    public String toString()
    {
    	return toString("");
    }
	
    public String toString(String indent)
    {
    	StringBuilder sb = new StringBuilder();
    	
        int count = getRuleCount();
        {
            for (int i = 0; i < count; i++)
            {
                IDefaulterRule rule = getRuleAt(i);
                // The container prints no header line of its own; each rule is indented four
                // spaces beyond the given indent.
                sb.append((rule instanceof DefaulterRule) ? ((DefaulterRule) rule).toString(indent + "    ") : indent + "    " + rule).append("\n");
            }
        }
        return sb.toString();
    }
    
	public void runDry(IDefaulterHelper helper) throws DefaulterException
	{
		// Every rule is dry run even after one fails; all failures are thrown together as one
		// composite at the end.
		DefaulterCompositeException compositeException = new DefaulterCompositeException();
		for (Object rule : rules_)
		{
			try
			{
				((IDefaulterRule) rule).runDry(helper);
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
		// Always returns a new map, never null, with later rules replacing earlier values for a
		// shared key.
		Map<Object, Object[]> map = new HashMap<>();
		if (null != rules_)
		{
			for (IDefaulterRule rule : rules_)
			{
				Map<Object, Object[]> mapRule = rule.getFieldsAndValues(dataProvider);
				if (null != mapRule)
				{
					map.putAll(mapRule);
				}
			}
		}
	    return map;
	}
}
