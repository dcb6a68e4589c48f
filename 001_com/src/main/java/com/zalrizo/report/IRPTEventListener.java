/*
 * Callback through which report events are delivered, one event per call.
 */
package com.zalrizo.report;

import java.util.EventListener;

public interface IRPTEventListener extends EventListener {

    public void processEvent(RPTEvent event);
}
