/*
 * Element spec for a whole report, carrying a settable report name and meta information. The
 * constants name the meta keys for the report's originating resource and for its auto-removal,
 * system and non-viewable flags.
 */
package com.zalrizo.report;

import com.zalrizo.report.util.IRPTMetaInfoContainer;

public interface IRPTReportSpec extends IRPTElementSpec, IRPTMetaInfoContainer {

    public static final String META_KEY_ORIGINAL_RESOURCE = "originalResource";

    public static final String META_KEY_DO_NOT_AUTO_REMOVE = "doNotAutoRemove";

    public static final String META_KEY_SYSTEM_REPORT = "systemReport";

    public static final String META_KEY_NON_VIEWABLE = "nonViewable";

    public String getReportName();

    public void setReportName(String reportName);
}
