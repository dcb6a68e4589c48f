package com.zalrizo.report.util.correction;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;

/**
 * Contains default solution text patterns, formatted later with a value
 * provider containing specific items.
 */
public abstract class RPTBaseSolutionCreator
{
    // Solution predefined identifiers
    // problems with "add" formula field solution:
    public static final int ADD_FIELDS = 0;
    // problems with "remove" pattern field solution:
    public static final int REMOVE_FIELDS = 1;
    // problems with "remove duplications" pattern field solution:
    public static final int REMOVE_DUPLS = 2;
    
    /** Facility used to format several variations of text solutions */
    protected TextFormatter formatter_;
    /** Gives specialized information to formatter when needed. */ 
    protected ItemsValueProvider itemsValueProvider_;
    
    /**
     * Supplies the "fieldIds" placeholder used by the solution patterns; any other key yields
     * null.
     */
    static public class ItemsValueProvider implements IValueProvider
    {   
        private Object[] items = {};
        protected ItemsValueProvider() { super(); }
        @Override
        public Object getValue(Object field) 
        {
            // Throws NullPointerException if the key is null.
            if (field.equals("fieldIds"))
                return UtilityFunctions.objectArrayToString(items, ", ", "\"\"");
            else
                return null;
        }
        
        /**
         * Keeps the given array itself rather than a copy, so later changes to it show in the
         * formatted text.
         */
        public void setItems(Object[] it) 
        { 
        	items = it; 
        }
    }
    
    /**
     * createValueProvider is overridable and runs here, before any subclass constructor body, so
     * overrides must not rely on subclass fields.
     */
    protected RPTBaseSolutionCreator()
    {
        formatter_ = new TextFormatter();
        itemsValueProvider_ = createValueProvider();
    }
        
    /**
     * Items must not be null for the add and remove cases, since their length picks the singular
     * or plural text; an unknown id yields an empty string.
     */
    protected String createSolution(int solutionId, Object[] items)
    {
        // Items are stored before formatting so that $(fieldIds) expands to the current list.
        itemsValueProvider_.setItems(items);
        switch(solutionId)
        {
            case ADD_FIELDS:
                // Exactly one item gives the singular wording; zero items or several give the
                // plural.
                return formatter_.format(getAddFieldsSolution(items.length == 1), itemsValueProvider_);
            case REMOVE_FIELDS:
                return formatter_.format(getRemoveFieldsSolution(items.length == 1), itemsValueProvider_);
            case REMOVE_DUPLS:
                return formatter_.format(getRemoveFieldDuplsSolution(), itemsValueProvider_);
            default:
                return "";
        }
    }

    protected ItemsValueProvider createValueProvider()
    {
        return new ItemsValueProvider();
    }
    
    protected String getAddFieldsSolution(boolean isSingular)
    {
    	return (isSingular) ? 
    			"Add field $(fieldIds)." :  
    				"Add fields $(fieldIds).";
    }
    
    protected String getRemoveFieldsSolution(boolean isSingular)
    {
    	return (isSingular) ? 
    			"Remove field $(fieldIds)." : 
    				"Remove fields $(fieldIds).";
    }
    
    protected String getRemoveFieldDuplsSolution()
    {
    	return "Remove all duplicates of field $(fieldIds).";
    }
}
