package com.zalrizo.util.audit;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.record.IRPTRecord;

import java.util.List;

/**
 * Describes a configurable object that is capable of processing records via an IRPTReport.
 * <p>
 * The parameters and details of the Auditor and report are driven by the specific implementation. Specific configuration
 * parameters are determined by sub-types.
 */
public interface IAuditor {
    /**
     * Initializes this IAuditor.
     */
    public void initialize();

    /**
     * Terminates this Auditor.
     * <p>
     * Terminating an Auditor detaches the report from the report system and eliminates references by the IAuditComponent
     * of its report.
     */
    public void terminate();

    /**
     * Returns the report that is associated with this Auditor for end consumers to access.
     * <p>
     * This is typically the only part of the Auditor that is exposed once initialized (assuming it is initialized. This
     * is for runtime additions of event sources if necessary.
     *
     * @return the IRPTReport associated with this IAuditComponent.
     */
    public IRPTReport getReport();

    /**
     * Processes the specified record and adds the record information to the related report.
     *
     * @param record
     *         the record to process and send to the report.
     */
    public void processRecord(IRPTRecord record);

    /**
     * Processes the specified records and adds the records information to the related report.
     *
     * @param records
     *         the records to process and send to the report.
     */
    public void processRecords(IRPTRecord[] records);

    /**
     * Processes the specified records and adds the records information to the related report.
     *
     * @param records
     *         the records to process and send to the report.
     */
    public void processRecords(List records);
}
