package com.zalrizo.report;

/**
 * String constants shared across the report code: permission names and well-known object names.
 * Changing a value affects every place that looks it up by that name.
 */
public class RPTDefs {

    /*
     * Permissions implementation of basic IRPTReport functional.
     */

    /**
     * Permission to create reports
     */
    public static final String PERMISSION_CREATE_REPORTS = "CreateReports";

    /**
     * Permission to edit trees MetaData
     */
    public static final String PERMISSION_EDIT_TREE_META_DATA = "EditTreeMetaData";

    /**
     * Permission to use the hidden report manager
     */
    public static final String PERMISSION_HIDDEN_REPORT_MANAGER = "HiddenReportManager";

    /**
     * Permission to switch server report filter
     */
    public static final String PERMISSION_SWITCH_SERVER_REPORT_FILTER = "SwitchingServerReportFilter";

    /**
     * Permission to use level filter in report
     */
    public static final String PERMISSION_LEVEL_FILTER = "LevelFilter";

    /**
     * Permission to use row filter in report
     */
    public static final String PERMISSION_ROW_FILTER = "RowFilter";

    /**
     * Permission to have alerts in report
     */
    public static final String PERMISSION_ALERT = "Alert";

    /**
     * Permission to have field processors in report tree nodes
     */
    public static final String PERMISSION_FIELD_PROCESSOR = "FieldProcessor";

    /**
     * Permission to use standard report filters like grouping/sorting and column conf.
     */
    public static final String PERMISSION_REPORT_FILTERS = "ReportFilters";

    /**
     * Permission to use non-standard report filters.
     */
    public static final String PERMISSION_NOT_ALLOWED_REPORT_FILTERS = "NotAllowedReportFilters";

    /**
     * Internal report manager name in the directory.
     */
    public static final String INTERNAL_MANAGER = "Internal Report Manager";

    /**
     * Name of meta data object for report parameters.
     */
    public static final String REPORT_PARAMETERS_METADATA_NAME = "Report parameters metadata";

    /**
     * Permission to access all available reports
     */
    public static final String PERMISSION_AVAILABLE_REPORTS = "AvailableReports";

    /**
     * Name for use in recovery events issued by RPT.
     */
    public static final String RECOVERY_NAME = "RPTSystem";

}
