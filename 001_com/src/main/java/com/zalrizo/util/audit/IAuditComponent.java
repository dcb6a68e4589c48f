package com.zalrizo.util.audit;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.record.IRPTRecord;

/**
 * Describes a generalized component that is capable of sending a set of data to a report.
 * <p>
 * The parameters and details of the audit component and report are driven by the specific implementation. Specific
 * configuration parameters are determined by sub types.
 */
public interface IAuditComponent {
    /**
     * Initializes this IAuditComponent.
     */
    public void initialize();

    /**
     * Terminates this IAuditComponent.
     */
    public void terminate();

    /**
     * Returns the report that is associated with this IAuditComponent for end consumers to access.
     * <p>
     * This is typically the only part of the component that is exposed once initialized (assuming it is initialized.
     * This is for runtime additions of event sources if necessary.
     *
     * @return the IRPTReport associated with this IAuditComponent.
     */
    public IRPTReport getReport();

    /**
     * Sends data from the specified record to the related report.
     *
     * @param record
     *         the record to send to the report.
     */
    public void send(IRPTRecord record);

    /**
     * Sends data for the specified records to the related report.
     *
     * @param records
     *         the records to send to the report.
     */
    public void send(IRPTRecord[] records);
}
