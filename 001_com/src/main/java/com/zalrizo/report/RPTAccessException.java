package com.zalrizo.report;

import com.zalrizo.util.IValueProvider;

import java.util.Arrays;

/**
 * Exception which extends RPTException to notify the user about any problem connected with data accessing,
 * including manager accessing and report accessing.
 */
public class RPTAccessException extends RPTException {

    private final static long serialVersionUID = 1L;

    protected RPTAccessException() {
    }

    /**
     * Constructor - creates instance of RPTAccessException class with the given
     * exception as inner exception.
     *
     * @param cause - the inner exception.
     */
    public RPTAccessException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns instance of RPTAccessException class which is thrown if the report manager cannot be accessed.
     *
     * @param managerName - the name of the report manager.
     * @param cause - the Throwable instance providing the cause, may be null.
     */
    public static RPTAccessException createCannotAccessManager(String managerName, Throwable cause) {
        // With a null cause the no-arg constructor is used, so no cause is attached.
        RPTAccessException exception = (cause == null) ? new RPTAccessException() : new RPTAccessException(cause);
        exception.setErrorCode(RPTAccessException.ERR_CANNOT_ACCESS_REPORT_MANAGER);

        exception.managerName_ = managerName;

        return exception;
    }

    /**
     * Returns instance of RPTAccessException class which is thrown if the manager with the
     * specified name cannot be found.
     *
     * @param managerName - the name of the manager which cannot be found.
     */
    public static RPTAccessException createReportManagerIsNotFound(String managerName) {
        RPTAccessException exception = new RPTAccessException();
        exception.setErrorCode(RPTAccessException.ERR_REPORT_MANAGER_IS_NOT_FOUND);

        exception.managerName_ = managerName;

        return exception;
    }

    /**
     * Returns instance of RPTAccessException class which is thrown if the report cannot be found.
     *
     * @param managerName - the name of the manager where the report is to be searched for.
     * @param reportName - the name of the report that cannot be found.
     */
    public static RPTAccessException createReportIsNotFound(String managerName, String reportName) {
        RPTAccessException exception = new RPTAccessException();
        exception.setErrorCode(RPTAccessException.ERR_REPORT_IS_NOT_FOUND);

        exception.managerName_ = managerName;
        exception.reportName_ = reportName;

        return exception;
    }

    /**
     * Returns instance of RPTAccessException which is thrown if subscription cannot be started because
     * some source reports don't exist in the system.
     *
     * @param reportName - the name of the report that cannot start listening other reports.
     * @param sourceReportNames - the names of the reports that cannot be found.
     */
    public static RPTAccessException createReportCannotStartListening(String reportName, String[] sourceReportNames) {
        RPTAccessException exception = new RPTAccessException();
        exception.setErrorCode(REPORT_CANNOT_START_LISTENING_NON_EXISTENT_REPORT);

        exception.reportName_ = reportName;
        exception.sourceReportNames_ = sourceReportNames;

        return exception;
    }

    /**
     * Returns instance of RPTAccessException which is thrown if subscription cannot be started because
     * some source reports exist but cannot be accessed.
     *
     * @param reportName - the name of the report that cannot start listening other reports.
     * @param sourceReportNames - the names of the source reports which the report cannot start receiving events from.
     * @param cause - the Throwable instance providing the cause.
     */
    public static RPTAccessException createReportCannotStartListening(String reportName, String[] sourceReportNames, Throwable cause) {
        RPTAccessException exception = new RPTAccessException(cause);
        exception.setErrorCode(REPORT_CANNOT_START_LISTENING_EXISTENT_REPORT);

        exception.reportName_ = reportName;
        exception.sourceReportNames_ = sourceReportNames;

        return exception;
    }

    /**
     * Returns instance of RPTAccessException which is thrown if the report is not available.
     *
     * @param managerName - the name of the manager which is supposed to host the report.
     * @param reportName - the name of the report that is not available.
     */
    public static RPTAccessException createReportNotAvailable(String managerName, String reportName) {
        RPTAccessException exception = new RPTAccessException();
        exception.setErrorCode(RPTAccessException.ERR_REPORT_IS_NOT_AVAILABLE);

        exception.managerName_ = managerName;
        exception.reportName_ = reportName;

        return exception;
    }

    /**
     * Returns true if this is REPORT_CANNOT_START_LISTENING* error
     */
    public boolean isAttachingError() {
        // Only the two createReportCannotStartListening factories set sourceReportNames_, so this
        // is how they are recognized. Passing a null array to them defeats the check.
        return sourceReportNames_ != null;
    }

    //
    // Values of the error arguments
    //
    public IValueProvider getValueProvider() {
        // Maps each argument name (manager, report, sourceReports, error) to the matching context
        // field. Unknown names yield null. A null argumentName throws NullPointerException.
        return new IValueProvider() {
            public Object getValue(Object argumentName) {
                if (argumentName.equals(MANAGER))
                    return RPTAccessException.this.managerName_;
                if (argumentName.equals(REPORT))
                    return RPTAccessException.this.reportName_;
                if (argumentName.equals(SOURCE_REPORTS))
                    return Arrays.asList(RPTAccessException.this.sourceReportNames_);
                if (argumentName.equals(ERROR))
                    return RPTAccessException.this.getTriggeringExceptionMessage();
                return null;
            }
        };
    }

    // error codes constants
    protected final static String ERR_CANNOT_ACCESS_REPORT_MANAGER = "CannotAccessReportManager";
    /**
     * The Java constant names differ from their string codes ("Start...Report"). The string value
     * is the one exposed as the error code.
     */
    protected final static String REPORT_CANNOT_START_LISTENING_EXISTENT_REPORT = "ReportCannotStartExistentReport";
    protected final static String REPORT_CANNOT_START_LISTENING_NON_EXISTENT_REPORT = "ReportCannotStartNonExistentReport";
    protected final static String ERR_REPORT_MANAGER_IS_NOT_FOUND = "ReportManagerNotFound";
    protected final static String ERR_REPORT_IS_NOT_FOUND = "ReportNotFound";
    protected final static String ERR_REPORT_IS_NOT_AVAILABLE = "ReportNotAvailable";

    // error arguments constants
    protected final static String MANAGER = "manager";
    protected final static String REPORT = "report";
    protected final static String SOURCE_REPORTS = "sourceReports";
    protected final static String ERROR = "error";

    // contextual information
    protected String managerName_;
    protected String reportName_;
    protected String[] sourceReportNames_;
}
