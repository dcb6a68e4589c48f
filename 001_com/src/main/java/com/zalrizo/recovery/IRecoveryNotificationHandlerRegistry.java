/*
 * Registry of recovery handlers by action name, and the holder of the component's recovery
 * reference.
 */
package com.zalrizo.recovery;

public interface IRecoveryNotificationHandlerRegistry
{
    IRecoveryNotificationHandler register( String actionName, IRecoveryNotificationHandler handler);
    String getRecoveryRef();
}
