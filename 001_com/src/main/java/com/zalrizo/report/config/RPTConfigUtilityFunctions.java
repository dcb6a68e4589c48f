/*
 * Loads a report spec through the globally configured report info loader and turns the result into
 * a report object.
 */
package com.zalrizo.report.config;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportInfo;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.util.RPTUtilityFunctions;

/**
 * Frequently-used functions dependent upon the current configuration.
 *
 *
 */

public class RPTConfigUtilityFunctions {

    /**
     * Requires RPTReportInfoLoader.initialize to have run first; otherwise getInstance returns
     * null and this call throws NullPointerException.
     */
    public static IRPTReport loadReport(String reportSpecName) throws RPTException {

        IRPTReportInfo report =
            RPTReportInfoLoader.getInstance().loadReportInfo(reportSpecName);

        return RPTUtilityFunctions.createReport(report);
    }


    /**
     * pathName plays no part in loading; it is only handed to createReport along with the loaded
     * info.
     */
    public static IRPTReport loadReport(String[] pathName, String reportSpecName) throws RPTException {

        IRPTReportInfo report =
            RPTReportInfoLoader.getInstance().loadReportInfo(reportSpecName);

        return RPTUtilityFunctions.createReport(pathName, report);
    }

}
