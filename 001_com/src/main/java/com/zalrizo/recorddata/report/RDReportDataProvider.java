/*
 * Configures a report-backed record provider from XML attributes. It looks up a report manager by
 * name, then takes the report either by name from that manager or by loading it from a resource
 * and registering it. Next it builds the copier, key builder and listener through the base class,
 * and finally subscribes the listener to the report for complete state. Any RPTException is
 * rethrown as BadConfigFileException.
 */
package com.zalrizo.recorddata.report;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.xml.XMLData;

public class RDReportDataProvider extends RDReportDataProviderBase
{
    public static final String CFG_REPORT_MANAGER_NAME = "reportManagerName";
    public static final String CFG_REPORT_NAME = "reportName";
    public static final String CFG_REPORT_RESOURCE_NAME = "reportResourceName";

    protected IRPTReportManager reportManager_;   
    protected IRPTReport report_;
    
    public RDReportDataProvider() {}
    
    public String toString()
    {
        return "RDReportDataProvider";
    }
    
    protected void initialize(XMLData properties) throws BadConfigFileException
    {
        try {
            reportManager_ = RPTSystem.getReportManager(properties.getAttributeStringValue(CFG_REPORT_MANAGER_NAME));
            
            // When both attributes are defined, the report name takes precedence and the resource
            // is ignored.
            if (properties.isAttributeDefined(CFG_REPORT_NAME))
            {
                report_ = reportManager_.getReport(properties.getAttributeStringValue(CFG_REPORT_NAME));
            }
            else if(properties.isAttributeDefined(CFG_REPORT_RESOURCE_NAME))
            {
                report_ = RPTSystem.loadReport(properties.getAttributeStringValue(CFG_REPORT_RESOURCE_NAME));
                // A report loaded from a resource is registered with the manager that was looked
                // up above.
                reportManager_.registerReport(report_);
            }
            else
            {
                throw new BadConfigFileException("Neither report name nor report resource are specified in parameters");
            }
            
            // Copier, key builder and listener are all set up before the subscription below, so
            // the first events can be copied and keyed.
            initializeDataCopier(properties);
            initializeKeyBuilder(properties);
            initializeRptEventListener(properties);
            
            report_.addListener(getRptEventListener(), RPTCompleteStateQuery.getDefaultInstance());
        }
        catch (RPTException e) {
            // The original RPTException is kept as the cause.
            throw new BadConfigFileException(e);
        }
    }
}
