/*
 * Source of report events. Listeners subscribe with a state query, can request state for a query,
 * and can unsubscribe. The source also exposes its event context.
 */
package com.zalrizo.report;

public interface IRPTEventSource {

    public void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTAccessException, RPTIllegalListenerException;

    public void addListener(IRPTEventListener listener, IRPTStateQuery query) throws RPTAccessException, RPTIllegalListenerException;

    public void removeListener(IRPTEventListener listener) throws RPTAccessException;

    public IRPTEventContext getEventContext();
}
