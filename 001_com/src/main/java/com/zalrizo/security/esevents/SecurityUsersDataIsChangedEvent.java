/*
 * Subclass of SecurityDataIsChangedEvent that adds no fields or behavior.
 */
package com.zalrizo.security.esevents;

public class SecurityUsersDataIsChangedEvent extends SecurityDataIsChangedEvent {

}
