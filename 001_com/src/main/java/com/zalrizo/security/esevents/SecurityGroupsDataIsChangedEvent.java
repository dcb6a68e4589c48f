/*
 * Marker event for a change to security groups data; it carries no fields.
 */
package com.zalrizo.security.esevents;

public class SecurityGroupsDataIsChangedEvent extends SecurityDataIsChangedEvent
{
    
    /**
     * Default constructor for externalization  
     */
    public SecurityGroupsDataIsChangedEvent(){}

}
