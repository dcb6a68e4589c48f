/*
 * Callback through which a recovery request for a named action reaches a component.
 */
package com.zalrizo.recovery;

public interface IRecoverableComponent
{
    void onRecovery( String actionName);
}
