/*
 * Keeps reports by name in a ConcurrentHashMap and announces each registration and unregistration
 * as an RPTReportManagerEvent. The event goes first to the report itself and then to this
 * manager's listeners. createReport builds the element through RPTElementCreatorRegistry and then
 * registers it, and uninitialize unregisters every report from a snapshot of the names. A
 * complete-state request is answered with one state event listing every registered report with the
 * current user's ticket.
 */
package com.zalrizo.report;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

import java.util.concurrent.ConcurrentHashMap;

public class RPTReportManager
    extends RPTDefaultEventSource implements IRPTReportManager
{
    private String managerName;
    protected ConcurrentHashMap<String, IRPTReport> reports_ =
        new ConcurrentHashMap<String, IRPTReport>(11);

    // --------------------------------------------------------------------------

    public RPTReportManager(String managerName)
    {
        // A null name is refused at construction, so getName never returns null.
        if (managerName == null)
            throw new IllegalArgumentException("Manager name cannot be" +
                    " null");
        this.managerName = managerName;
    }

    // --------------------------------------------------------------------------

    public String getName()
    {
        return managerName;
    }

    // --------------------------------------------------------------------------

    public void registerReport(IRPTReport report)
        throws RPTReportRegistrationException
    {
        String reportName = report.getName();
        // putIfAbsent checks and inserts in one step, so when two threads register the same name
        // only one succeeds. The other gets RPTReportRegistrationException, and the first report
        // stays registered.
        if (reports_.putIfAbsent(reportName, report) != null)
            throw new RPTReportRegistrationException(reportName, getName());

        RPTReportManagerEvent managerEvent = new RPTReportManagerEvent
            (this, reportName, RPTReportManagerEvent.ACTION_REPORT_REGISTERED);
        // The report learns of its registration before any manager listener does.
        report.processEvent(managerEvent);
        fireRPTEvent(managerEvent);
    }

    // --------------------------------------------------------------------------

    public void unregisterReport(String name)
    {
        // remove returns null for an unknown name, so unregistering a missing report, or the same
        // one twice, does nothing and fires no event.
        IRPTReport report = reports_.remove(name);
        if (report != null)
        {
            RPTReportManagerEvent managerEvent = new RPTReportManagerEvent
                (this, name, RPTReportManagerEvent.ACTION_REPORT_UNREGISTERED);
            report.processEvent(managerEvent);
            // notify the current listeners that the report was unregistered
            fireRPTEvent(managerEvent);
        }
    }

    // --------------------------------------------------------------------------

    public String[] getRegisteredReportNames()
    {
        String[] reportNames = new String[reports_.size()];
        reports_.keySet().toArray(reportNames);
        return reportNames;
    }

    // --------------------------------------------------------------------------

    public String[] getRegisteredReportNames(UserTicket user)
    {
        // The user ticket is not consulted; every registered name is returned.
        return getRegisteredReportNames();
    }

    // --------------------------------------------------------------------------

    public IRPTReport getReport(String name)
    {
        return reports_.get(name);
    }

    // --------------------------------------------------------------------------

    public int getRegisteredReportCount()
    {
        return reports_.size();
    }

    // --------------------------------------------------------------------------

    public boolean isReportRegistered(String name)
    {
        return reports_.containsKey(name);
    }

    // --------------------------------------------------------------------------

    public IRPTReport createReport(IRPTReportSpec spec)
        throws RPTReportCreationException, RPTReportRegistrationException
    {
        IRPTElement element = RPTElementCreatorRegistry.getInstance()
            .createReportElement(spec);
        // An element that is not a report is refused with an RPTBadClassException naming
        // IRPTReport and the spec's class, wrapped in a creation exception.
        if (element instanceof IRPTReport == false)
            throw new RPTReportCreationException(
                new RPTBadClassException(IRPTReport.class.getName(),
                spec.getClass().getName()));

        IRPTReport report = (IRPTReport)element;
        // If the name is already taken, registration throws and the newly built report is not kept
        // by this manager.
        registerReport(report);
        return report;
    }

    // --------------------------------------------------------------------------

    public void uninitialize()
    {
        // The names are copied first, so each one is unregistered while the map shrinks.
        String[] reportNames = getRegisteredReportNames();
        for (String name : reportNames)
            unregisterReport(name);
    }

    // --------------------------------------------------------------------------

    protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery completeQuery)
    {
        Object[] reportNames = reports_.keySet().toArray();
        RPTReportManagerStateEvent.RPTReportUsersInfo[] reportUsers =
            new RPTReportManagerStateEvent.RPTReportUsersInfo[reportNames.length];
        for (int i = 0; i < reportNames.length; i++)
        {
            String reportName = (String)reportNames[i];
            // Each report gets a one-element ticket array holding GlobalSystem.getUserTicket().
            // For example, two reports give two entries with the same ticket, both inside the
            // single state event returned.
            reportUsers[i] = new RPTReportManagerStateEvent.RPTReportUsersInfo(
                    reportName, new UserTicket[] { GlobalSystem.getUserTicket() });
        }
        return new RPTReportManagerStateEvent[] { 
                new RPTReportManagerStateEvent(this, completeQuery, reportUsers) };
    }

    public boolean canCreateReports()
    {
        return true;
    }
}
