/*
 * Named event source that manages reports by name. Reports are registered, unregistered, listed,
 * counted, looked up, tested for, and created from a spec. uninitialize ends the manager's use,
 * and canCreateReports tells whether creation is offered.
 */
package com.zalrizo.report;

import com.zalrizo.util.UserTicket;

public interface IRPTReportManager extends IRPTEventSource {

    public String getName();

    public void registerReport(IRPTReport report) throws RPTReportRegistrationException, RPTAccessException;

    public void unregisterReport(String reportName) throws RPTReportRegistrationException;

    public String[] getRegisteredReportNames() throws RPTAccessException;

    /**
     * This variant of the name listing takes a user ticket, so its result can depend on who asks.
     */
    public String[] getRegisteredReportNames(UserTicket userTicket) throws RPTAccessException;

    public IRPTReport getReport(String reportName) throws RPTAccessException;

    public int getRegisteredReportCount() throws RPTAccessException;

    public boolean isReportRegistered(String reportName) throws RPTAccessException;

    public IRPTReport createReport(IRPTReportSpec reportSpec) throws RPTReportCreationException, RPTReportRegistrationException;

    public void uninitialize();

    public boolean canCreateReports();
}
