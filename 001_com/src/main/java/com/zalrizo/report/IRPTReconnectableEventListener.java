/*
 * Event listener that is also told when its report data feed drops or returns, and of errors.
 */
package com.zalrizo.report;

public interface IRPTReconnectableEventListener extends IRPTEventListener {

    public void onReportDataFeedDisconnected();

    public void onReportDataFeedReconnected();

    public void onError(RPTException error);
}
