package com.zalrizo.report;

import com.zalrizo.util.IValueProvider;

import javax.annotation.Nonnull;

/** ************************************************************************
 Report Access Exception class. Provides an error code and human-readable
 error message relating to reports access error.

 ************************************************************************ */

public class RPTReportAccessException extends RPTAccessException
{
    private static final long serialVersionUID = 1L;

    /** Error code for generic report access exception.
     */
    protected static final String ERR_CANNOT_ACCESS_REPORT =  "CannotAccessReport";
    /** Error code for report access exception. Report on manager cannot be accessed.
     */
    public static final String ERR_CANNOT_ACCESS_REPORT_ON_MANAGER = "CannotAccessReportOnManager";
    /**
     * Error code for report access exception. Proxy cannot start listening.
     */
    public static final String ERR_PROXY_CANNOT_LISTEN = "ProxyCannotStartListening";
    /**
     * Error code for report access exception. Report cannot be accessed on a different Domain Manager.
     */
    public static final String ERR_CANNOT_ACCESS_REPORT_ON_DIFFERENT_MANAGER = "CannotAccessReportOnDifferentManager";

    /** Name of report.
     */
    protected String reportName_;
    /** Name of manager.
     */
    protected String domainManagerName_;
    /** Name of report from which the access is initiated.
     */
    protected String fromReport_;
    /** Name of manager from which the access is initiated.
     */
    protected String fromManager_;
    /** Name of access adapter.
     */
    protected String adapter_;

    // --------------------------------------------------------------------------

    /** Default Constructor for {@link RPTReportAccessException}.
     * Hidden to allow construction of the exception class by derived classes only.
     */
    protected RPTReportAccessException()
    {}

    /**  Constructor for {@link RPTReportAccessException}.
     * Creates an exception of type RPTReportAccessException using a reason exception and strings,
     * representing manager name and report name.
     * @param report String representation of the report name.
     * @param manager String representation of the manager name.
     * @param reason Throwable representation of the parent exception.
     */
    public RPTReportAccessException(String report, String manager, Throwable reason)
    {
        // Reason, report and manager; error code CannotAccessReportOnManager.
        super(reason);
        
        setErrorCode(ERR_CANNOT_ACCESS_REPORT_ON_MANAGER);
        reportName_ = report;
        domainManagerName_ = manager;
    }

    // --------------------------------------------------------------------------

    /**
     * Constructor for {@link RPTReportAccessException} using strings representing report and manager name.
     * @param report String representation of the report name.
     * @param manager String representation of the manager name.
     */
    public RPTReportAccessException(String report, String manager)
    {
        // Same error code as the constructor with a reason, but without a cause.
        setErrorCode(ERR_CANNOT_ACCESS_REPORT_ON_MANAGER);
        reportName_ = report;
        domainManagerName_ = manager;
    }

    // --------------------------------------------------------------------------

    /**
     * Constructor for {@link RPTReportAccessException} using strings representing report and adapter name and a parent exception.
     * @param parentException The parent exception for which the access exception is created.
     * @param report String representation of the report name.
     * @param adapter String representation of the adapter name.
     */
    public RPTReportAccessException(Throwable parentException, String report, String adapter)
    {
        // The argument order (throwable first) tells this proxy-listening constructor apart from
        // the (report, manager, reason) one.
        super(parentException);

        // This error code uses the adapter name rather than a manager name, so domainManagerName_
        // stays null.
        setErrorCode(ERR_PROXY_CANNOT_LISTEN);
        reportName_ = report;
        adapter_ = adapter;
    }

    // --------------------------------------------------------------------------

    /**
     * Constructor for {@link RPTReportAccessException} using report name.
     * @param report String representation of the report name.
     */
    public RPTReportAccessException(String report)
    {
        // Generic error code; only the report name is known.
        setErrorCode(ERR_CANNOT_ACCESS_REPORT);
        reportName_ = report;
    }

    // --------------------------------------------------------------------------

    /**
     * Constructor using a parent exception.
     * @param report String representation of the report.
     * @param reason Throwable parent exception for which the Access exception is created.
     */
    public RPTReportAccessException(String report, @Nonnull Throwable reason)
    {
        // Generic error code with a cause; the cause is annotated as never null.
        super(reason);

        setErrorCode(ERR_CANNOT_ACCESS_REPORT);
        reportName_ = report;
    }

    // --------------------------------------------------------------------------

    public RPTReportAccessException(String fromManager, String fromReport,
            String manager, String report)
    {
        // Cross-manager access: both the target and the originating report and manager are
        // recorded.
        setErrorCode(ERR_CANNOT_ACCESS_REPORT_ON_DIFFERENT_MANAGER);
        reportName_ = report;
        domainManagerName_ = manager;
        fromManager_ = fromManager;
        fromReport_ = fromReport;
    }

    // --------------------------------------------------------------------------

    /** Message Provider.
     */
    public IValueProvider getValueProvider()
    {
        // Message keys are "report", "manager", "fromManager", "fromReport" and "adapter". Any
        // other key, and any field the constructor did not set, yields null.
        return new IValueProvider() {
            public Object getValue(Object property)
            {
                // The property must not be null, or equals throws a NullPointerException.
                if (property.equals("report"))
                    return RPTReportAccessException.this.reportName_;
                else if (property.equals("manager"))
                    return RPTReportAccessException.this.domainManagerName_;
                else if (property.equals("fromManager"))
                    return RPTReportAccessException.this.fromManager_;
                else if (property.equals("fromReport"))
                    return RPTReportAccessException.this.fromReport_;
                else if (property.equals("adapter"))
                    return RPTReportAccessException.this.adapter_;
                else
                    return null;
            }
        };
    }

}
