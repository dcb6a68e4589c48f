/*
 * Event source that can describe its current listeners as one string.
 */
package com.zalrizo.report;

public interface IRPTListenerInfoProvider extends IRPTEventSource {

    public String getListenersInfo();
}
