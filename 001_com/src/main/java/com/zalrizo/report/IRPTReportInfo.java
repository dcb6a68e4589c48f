/*
 * Externalizable pairing of a report spec with references to the reports it draws from.
 */
package com.zalrizo.report;

import com.zalrizo.util.IExternalizable;

public interface IRPTReportInfo extends IExternalizable {

    public IRPTReportSpec getReportSpec();

    public IRPTReportReference[] getSourceReportReferences();
}
