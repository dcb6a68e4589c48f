/*
 * Externalizable runtime facts about a report: creation time, location, the managers holding it
 * and references to its source reports.
 */
package com.zalrizo.report;

import com.zalrizo.util.IExternalizable;

import java.util.Date;

public interface IRPTReportRuntimeInfo extends IExternalizable {

    public Date getTimeCreated();

    public String getReportLocation();

    public String[] getManagersReportIsRegisteredWith();

    public IRPTReportReference[] getSourceReportReferences();
}
