/*
 * Holds the reports and parameter values that a Jasper report evaluation can look up, keyed by
 * reference and by parameter name.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.IRPTReport;

import java.util.HashMap;
import java.util.Map;

/**
 * RPTExportJasperReportEnvironment is the environment in which jasper reports can be evaluated. 
 */
public class RPTExportJasperReportEnvironment
{
    HashMap<String, IRPTReport> reportMap_ = new HashMap<String, IRPTReport>();
    Map<?, ?> parameters_ = new HashMap();

    public IRPTReport getReport(String reference)
    {
        return reportMap_.get(reference);
    }

    /**
     * Returns the report previously stored under the reference, or null.
     */
    public IRPTReport putReport(String reference, IRPTReport report)
    {
        return reportMap_.put(reference, report);
    }
    
    public void setParemeters(Map parameters)
    {
        // Clearing first makes each call replace the previous parameter set rather than merge into
        // it.
        parameters_.clear();
        parameters_.putAll(parameters);
    }
    
    public Object getParameter(String parameterName)
    {
        return parameters_.get(parameterName);
    }
}
