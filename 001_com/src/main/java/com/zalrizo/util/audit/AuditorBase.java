package com.zalrizo.util.audit;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportInfo;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.config.RPTReportInfoLoader;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogFacility;

import java.util.List;

/**
 * An abstract base class for implementing an IAuditor.
 * <p/>
 * This class performs some basic initialization and toString handling on behalf of it's subclasses.
 */
public abstract class AuditorBase implements IAuditor {

    /**
     * Standard constructor for initializing an Auditor.
     *
     * @param configSpec
     *         the configuration of this Auditor.
     */
    protected AuditorBase(IAuditorConfigSpec configSpec) {
        setAuditorConfigSpec(configSpec);
    }

    /**
     * Initializes the Auditor.
     */
    public void initialize() {

        //get the logging facility
        try {
            // A null facility name means no record logging; a name that does not resolve is a
            // configuration error.
            if (null != getAuditorConfigSpec().getLoggingFacilityName()) {
                logFacility_ = GlobalSystem.getLogFacility(getAuditorConfigSpec().getLoggingFacilityName());
                if (null == logFacility_) {
                    throw new IllegalStateException(getAuditorConfigSpec().getLoggingFacilityName() + " is not a recognized logging facility.");
                }
            }

            //initialize the report
            IRPTReportInfo rptInfo = RPTReportInfoLoader.getInstance().loadReportInfo(getAuditorConfigSpec().getReportSpecResource());
            // The report is built from the spec resource and attached to its sources before any
            // manager can see it.
            report_ = (IRPTReport) RPTElementCreatorRegistry.getInstance().createReportElement(rptInfo.getReportSpec());
            RPTUtilityFunctions.attachReportToSources(report_, rptInfo.getSourceReportReferences());

            //register the report with the report manager
            String[] reportManagers = getAuditorConfigSpec().getReportManagerList();
            // Managers that cannot be found are logged and skipped, so initialization still
            // succeeds with only some managers registered.
            for (int i = 0; i < reportManagers.length; ++i) {
                IRPTReportManager reportMgr = RPTSystem.getReportManager(reportManagers[i]);
                if (reportMgr != null) {
                    reportMgr.registerReport(report_);
                } else {
                    GlobalSystem.getLogFacility().error().write("Report manager \"" + reportManagers[i] + "\" is not found.");
                }
            }
        } catch (RPTException rptX) {
            GlobalSystem.getLogFacility().error().write(rptX);
            throw new IllegalStateException("Unable to create report using " + getAuditorConfigSpec()
                    .getReportSpecResource());
        }
    }

    /**
     * Terminates the Auditor.
     */
    public void terminate() {
        //terminate the report
        if (null != report_) {

            // Managers are unregistered in reverse order of registration.
            String[] reportMgrNames = getAuditorConfigSpec().getReportManagerList();
            for (int i = reportMgrNames.length - 1; 0 <= i; i--) {
                IRPTReportManager reportMgr = RPTSystem.getReportManager(reportMgrNames[i]);
                // managers that were not found at initialization are skipped
                if (reportMgr != null) {
                    try {
                        reportMgr.unregisterReport(report_.getName());
                    } catch (RPTException rptX) {
                        GlobalSystem.getLogFacility().error().write(rptX);
                    }
                }
            }
            // Clearing the report makes later processRecord calls no-ops and makes terminate safe
            // to call twice.
            report_ = null;
        }
    }

    /**
     * Returns the report that is associated with this audit component for end consumers to access.
     * <p/>
     * This is typically the only part of the Auditor that is exposed once initialized (assuming it is initialized). This
     * is for runtime additions of peers if necessary.
     *
     * @return the IRPTReport associated with this IAuditComponent.
     */
    public IRPTReport getReport() {
        return report_;
    }

    /**
     * Returns this Auditor's name.
     *
     * @return the Auditor's name.
     */
    public String getName() {
        // Throws NullPointerException before initialize or after terminate, because report_ is
        // then null.
        return report_.getName();
    }

    /**
     * Processes the specified record and adds the record information to the related report.
     *
     * @param record
     *         the record to process and send to the report.
     */
    public void processRecord(IRPTRecord record) {
        // Null records and a missing report are ignored quietly; nothing is logged.
        if (null != record) {
            if (null != report_) {
                logRecord(record);
                // Each record is logged before it is sent to the report.
                report_.processEvent(new RPTRecordEvent(this, RPTRecordEvent.EVENT_RECORD_INSERTED, record, false));
            }
        }
    }

    /**
     * Processes the specified records and adds the records information to the related report.
     *
     * @param records
     *         the records to process and send to the report.
     */
    public void processRecords(IRPTRecord[] records) {
        // A batch goes out as one group event, so the report sees all records together rather than
        // one at a time.
        if (null != records && 0 < records.length) {
            if (null != report_) {
                RPTRecordEvent[] recordEvents = new RPTRecordEvent[records.length];
                for (int i = 0; i < records.length; ++i) {
                    // Null entries inside the array are not filtered and are passed on to
                    // logRecord and the event.
                    logRecord(records[i]);
                    recordEvents[i] = new RPTRecordEvent(this, RPTRecordEvent.EVENT_RECORD_INSERTED, records[i], false);
                }
                report_.processEvent(new RPTGroupEvent(this, recordEvents, false));
            }
        }
    }

    /**
     * Processes the specified records and adds the records information to the related report.
     *
     * @param records
     *         the records to process and send to the report.
     */
    public void processRecords(List records) {
        if (null != records && !records.isEmpty() && null != report_) {
            RPTRecordEvent[] recordEvents = new RPTRecordEvent[records.size()];
            for (int i = 0, sz = records.size(); i < sz; ++i) {
                // Every element must be an IRPTRecord or the cast throws before any event is sent.
                IRPTRecord record = (IRPTRecord) records.get(i);
                logRecord(record);
                recordEvents[i] = new RPTRecordEvent(this, RPTRecordEvent.EVENT_RECORD_INSERTED, record, false);
            }
            report_.processEvent(new RPTGroupEvent(this, recordEvents, false));
        }
    }

    /**
     * Default values for parameters defined here.
     */
    protected void initializeDefaults() {
    }

    /**
     * Returns the record logging facility to be used by this Auditor.
     *
     * @return the logging facility to be used by this Auditor.
     */
    protected ILogFacility getLoggingFacility() {
        return logFacility_;
    }

    /**
     * Logs the contents of the specified IRPTRecord.
     *
     * @param rec
     *         the Record to log.
     */
    protected abstract void logRecord(IRPTRecord rec);

    /**
     * Returns the auditor configuration specification for this Auditor.
     *
     * @return the configuration specification for this Auditor.
     */
    protected abstract IAuditorConfigSpec getAuditorConfigSpec();

    /**
     * Allows setting the auditor configuration specification for this Auditor.
     *
     * @param configSpec
     *         the configuration specification for this Auditor.
     */
    protected abstract void setAuditorConfigSpec(IAuditorConfigSpec configSpec);

    // ******** Private Variables for Subclass Implementation *************************//
    protected ILogFacility logFacility_;
    protected IRPTReport report_;
}
