/*
 * Holds the bookkeeping shared by concurrent reports. The constructor records the creation time
 * and process handle, and processEvent tracks which report managers currently hold the report,
 * using their register and unregister events. createRuntimeInfo combines these into a snapshot.
 * Statistics and event context are always null.
 */
package com.zalrizo.report.record.concurrent;

import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportManagerEvent;
import com.zalrizo.report.RPTReportRuntimeInfo;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class RPTAbstractConcurrentReport implements IRPTReport {
    private java.util.Date startTime;
    private String processHandle;
    /**
     * Manager names without duplicates. Every read and write synchronizes on the list itself, so
     * manager events and runtime-info requests may come from different threads.
     */
    private final List<String> reportManagerNames = new ArrayList<String>(5);

    protected RPTAbstractConcurrentReport() {
        startTime = new java.util.Date();
        processHandle = GlobalSystem.getProcessHandle();
    }

    /**
     * @see IRPTReport#getRuntimeInfo()
     * @see RPTReportRuntimeInfo
     */
    @Override
    public IRPTReportRuntimeInfo getRuntimeInfo() throws RPTAccessException {
        return createRuntimeInfo();
    }

    /**
     * <p/>
     * This report provides no runtime statistics.
     *
     * @return always <code>null</code>.
     * @see IRPTReport#getStatistics()
     * @see IRPTElementStats
     */
    @Override
    public IRPTElementStats getStatistics() throws RPTAccessException {
        return null;
    }

    @Override
    public void processEvent(RPTEvent event) {
        // Any event that is not a manager event is ignored.
        if (event instanceof RPTReportManagerEvent) {
            processManagerEvent((RPTReportManagerEvent) event);
        }
    }

    @Override
    public IRPTEventContext getEventContext() {
        return null;
    }

    /**
     * Process report manager's event.
     *
     * @param event manager's event
     */
    protected void processManagerEvent(RPTReportManagerEvent event) {
        switch (event.getAction()) {
            case RPTReportManagerEvent.ACTION_REPORT_REGISTERED: {
                String reportMgrName = ((IRPTReportManager) event.getSource()).getName();
                synchronized (reportManagerNames) {
                    // Registration is idempotent: two register events from the same manager leave
                    // one entry, and a single unregister event then removes it.
                    if (!reportManagerNames.contains(reportMgrName))
                        reportManagerNames.add(reportMgrName);
                }
            }
            break;
            case RPTReportManagerEvent.ACTION_REPORT_UNREGISTERED:
                String reportMgrName = ((IRPTReportManager) event.getSource()).getName();
                synchronized (reportManagerNames) {
                    // If the name is absent, nothing happens.
                    reportManagerNames.remove(reportMgrName);
                }
                break;
        }
    }

    /**
     * Creates report runtime info snapshot.
     */
    protected IRPTReportRuntimeInfo createRuntimeInfo() {
        synchronized (reportManagerNames) {
            // The names are copied into an array while the lock is held, so the snapshot cannot
            // change afterwards. The report-reference array is always empty.
            return new RPTReportRuntimeInfo(
                    startTime,
                    processHandle,
                    reportManagerNames.toArray(new String[reportManagerNames.size()]),
                    new IRPTReportReference[0]);
        }
    }
}
