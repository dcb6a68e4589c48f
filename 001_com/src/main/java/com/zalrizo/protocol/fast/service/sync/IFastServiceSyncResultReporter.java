/*
 * Lets reply listeners find a pending call's method info and complete the call.
 */
package com.zalrizo.protocol.fast.service.sync;

public interface IFastServiceSyncResultReporter<MI> {

    MI getMethodInfo(long requestID);

    void onSuccess(long requestID, Object result);
    void onError(long requestID, Throwable error);
}
