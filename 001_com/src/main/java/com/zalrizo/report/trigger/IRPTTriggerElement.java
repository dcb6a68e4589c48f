package com.zalrizo.report.trigger;

import com.zalrizo.report.IRPTElement;

/**
 * Marker interface for the trigger nodes to identify them in navigational
 * filters. Trigger nodes fire events when having some source (i.e.business)
 * conditions satisfied. Having the event fired allows to catch the condition
 * occurrence at other network nodes where processing facilities are.
 */
public interface IRPTTriggerElement
    extends IRPTElement
{
    /**
     * 
     * @return the identifier to separate triggers
     */
    Object getId();
}
