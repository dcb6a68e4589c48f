/*
 * Abstract base for security data change events, whose default description is an empty string.
 */
package com.zalrizo.security.esevents;

import com.zalrizo.eventsrvc.event.ESEventBase;

public abstract class SecurityDataIsChangedEvent extends ESEventBase
{
    
    /**
     * Default constructor for externalization  
     */
    public SecurityDataIsChangedEvent(){};
    
    public String getEventDescription(){return "";}
    
}
