/*
 * Marker event for a change to all security data; it adds no state.
 */
package com.zalrizo.security.esevents;

public class SecurityAllDataIsChangedEvent extends SecurityDataIsChangedEvent
{
    
}
