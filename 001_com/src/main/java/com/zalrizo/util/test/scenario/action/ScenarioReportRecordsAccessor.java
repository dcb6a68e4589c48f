/*
 * Fetches a report's current records synchronously for a given state query, using the report and
 * manager names set on this object; report and access errors and interrupts reach the caller
 * unchanged.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.util.RPTUtilityFunctions;

public class ScenarioReportRecordsAccessor implements IScenarioReportRecordsAccessor
{
    private String reportName;
    private String managerName;

    public void setReportName(String reportName)
    {
        this.reportName = reportName;
    }

    public void setManagerName(String managerName)
    {
        this.managerName = managerName;
    }

    @Override
    public IRPTRecord[] requestRecords(IRPTStateQuery query) throws RPTException, InterruptedException
    {
        return RPTUtilityFunctions.requestStateSync(reportName, managerName, query);
    }
}
