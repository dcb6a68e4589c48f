package com.zalrizo.util.defaulting.rules;

import com.zalrizo.util.defaulting.IDefaulter;

import java.util.HashMap;
import java.util.Set;

/**
 * Holds the defaulters for editing start, editing finish and per-field changes. All accessors
 * except equals and toString lock on this instance.
 */
public class EditorHandlerConfiguration implements IEditorHandlerConfiguration
{
    private IDefaulter                    onEditingStartedDefaulter;
    private IDefaulter                    onEditingFinishedDefaulter;
    /**
     * Keys are field ids; at most one defaulter per field, so setting again replaces the previous
     * one.
     */
    private HashMap<Object, IDefaulter> onFieldChangedDefaulters = new HashMap<Object, IDefaulter>();
    
    /**
     * Gets the defaulter run when editing starts.
     * 
     * @return the onEditingStartedDefaulter
     */
    public synchronized IDefaulter getOnEditingStartedDefaulter()
    {
        return this.onEditingStartedDefaulter;
    }

    /**
     * Sets the defaulter run when editing starts.
     * 
     * @param defaulter the onEditingStartedDefaulter to set
     */
    public synchronized void setOnEditingStartedDefaulter(IDefaulter defaulter)
    {
        this.onEditingStartedDefaulter = defaulter;
    }
    
    /**
     * Gets the defaulter run when the given field changes.
     * 
     * @return the defaulter registered for the field, or null
     */
    public synchronized IDefaulter getOnFieldChangedDefaulter(Object fieldId)
    {
        return this.onFieldChangedDefaulters.get(fieldId);
    }

    /**
     * Sets the defaulter run when the given field changes.
     * 
     * @param fieldId the field id
     * @param defaulter the defaulter to set
     */
    public synchronized void setOnFieldChangedDefaulter(Object fieldId, IDefaulter defaulter)
    {
        this.onFieldChangedDefaulters.put(fieldId, defaulter);
    }
    
    /**
     * Gets the defaulter run when editing finishes.
     * 
     * @return the onEditingFinishedDefaulter
     */
    public synchronized IDefaulter getOnEditingFinishedDefaulter()
    {
        return this.onEditingFinishedDefaulter;
    }

    /**
     * Sets the defaulter run when editing finishes.
     * 
     * @param defaulter the onEditingFinishedDefaulter to set
     */
    public synchronized void setOnEditingFinishedDefaulter(IDefaulter defaulter)
    {
        this.onEditingFinishedDefaulter = defaulter;
    }
    
    /** 
     * Get the ids of fields which have onFieldChangedDefaulters;
     */
    public synchronized Object[] getOnFieldChangedIds()
    {
        // Returns a copy, so callers may iterate it without holding the lock.
        return onFieldChangedDefaulters.keySet().toArray();
    }
    
    /**
     * Not synchronized, so a concurrent change to the other instance can give an inconsistent
     * result.
     */
    public boolean equals(Object testee)
    {
    	if (testee == this)
    		return true;
    	
    	if (testee instanceof EditorHandlerConfiguration)
    	{
    		EditorHandlerConfiguration configuration = (EditorHandlerConfiguration) testee;
    		// The start and finish defaulters compare equal when both are null or have no rules,
    		// while field defaulters must match exactly.
    		return defaultersEqual(onEditingStartedDefaulter, configuration.onEditingStartedDefaulter) && 
    		defaultersEqual(onEditingFinishedDefaulter, configuration.onEditingFinishedDefaulter) && onFieldChangedDefaulters.equals(configuration.onFieldChangedDefaulters);
    	}
    	
    	return false;
    }
    
    /** Returns the live key set; use it under synchronization only!!
     */
    public synchronized Set<Object> getOnFieldChangedKeys()
    {
        return this.onFieldChangedDefaulters.keySet();
    }

    public synchronized int getOnFieldChangedCount()
    {
        return this.onFieldChangedDefaulters.size();
    }
    
    public synchronized boolean hasFieldDefaulter(Object fieldId)
    {
        return this.onFieldChangedDefaulters.containsKey(fieldId);
    }

    public synchronized void removeFieldDefaulter(Object fieldId)
    {
        this.onFieldChangedDefaulters.remove(fieldId);
    }

    public synchronized void clear()
    {
        // Only field defaulters are removed; the start and finish defaulters are kept.
        this.onFieldChangedDefaulters.clear();
    }

    private boolean defaultersEqual(IDefaulter d1, IDefaulter d2)
    {
    	// A defaulter with zero rules is treated the same as no defaulter.
    	boolean nullOrEmpty1 = d1 == null || d1.getDefaulterRules().getRuleCount() == 0;
    	boolean nullOrEmpty2 = d2 == null || d2.getDefaulterRules().getRuleCount() == 0;
    	return nullOrEmpty1 && nullOrEmpty2 || (d1 != null && d1.equals(d2));
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder("[" + getClass().getName() + "\n");
		sb.append("OnEditingStartedDefaulter:\n");
		sb.append(getOnEditingStartedDefaulter() + "\n");
		sb.append("OnEditingFinishedDefaulter:\n");
		sb.append(getOnEditingFinishedDefaulter() + "\n");
		
		// Iterates over a copy of the ids, so each lookup below takes the lock again.
		for (Object fieldId : getOnFieldChangedIds())
		{
			sb.append(fieldId + " - when changed\n");
			sb.append(getOnFieldChangedDefaulter(fieldId) + "\n");
		}
		sb.append("]");
		
		return sb.toString();
	}
}
