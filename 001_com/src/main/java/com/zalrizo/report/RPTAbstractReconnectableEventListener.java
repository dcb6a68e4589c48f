package com.zalrizo.report;

/**
 * Base class for reconnectable event listeners with empty default handlers.
 *
 * @see IRPTReconnectableEventListener
 */
public abstract class RPTAbstractReconnectableEventListener implements IRPTReconnectableEventListener {
    /**
     * Each handler is empty, so a subclass overrides only the callbacks it needs.
     */
    public void processEvent(RPTEvent event) {
    }
    public void onError(RPTException error) {
    }
    public void onReportDataFeedDisconnected() {
    }
    public void onReportDataFeedReconnected() {
    }
}
