/*
 * Integer codes for the kind of source change an entity represents, used by trigger specs and
 * trigger events.
 */
package com.zalrizo.report.trigger;

public interface IRPTTriggerSourceActions
{
    public static final int SOURCE_ACTION_UNKNOWN = -1;
    public static final int SOURCE_ACTION_ADD = 0;
    public static final int SOURCE_ACTION_REMOVE = 1;
    public static final int SOURCE_ACTION_UPDATE = 2;
    
    /**
     * Holds the three concrete actions in code order; UNKNOWN is left out.
     */
    @SuppressWarnings( "unused" )
    public static final int ALL_SOURCE_ACTIONS[] = new int[] {
        SOURCE_ACTION_ADD, SOURCE_ACTION_REMOVE, SOURCE_ACTION_UPDATE        
    };
    
}
