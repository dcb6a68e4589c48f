/*
 * Callback run when recovery is requested for its registered action.
 */
package com.zalrizo.recovery;

public interface IRecoveryNotificationHandler
{
    void onRecovery();
}
