package com.zalrizo.report;

import com.zalrizo.util.IValueProvider;

/**
 * The exception that is thrown when a problem occured on report registration in
 * a report manager.
 */
public class RPTReportRegistrationException extends RPTException {
    private static final long serialVersionUID = 1L;

    protected static final String REPORT_ALREADY_REGISTERED_ERROR_CODE = "ReportAlreadyRegistered";
    protected static final String REPORT_CANNOT_BE_UNREGISTERED_CODE = "ReportCannotBeUnregistered";
    protected static final String REMOTE_REGISTRY_IS_NOT_INITIALIZED = "RemoteRegistryIsNull";
    protected static final String REMOTE_REGISTRATION_PROBLEM = "RemoteRegistrationProblem";
    /**
     * Error codes passed to RPTException; the string values are what callers see, not the constant
     * names.
     */
    protected static final String REMOTE_REGISTRY_NOT_FOUND = "RemoteRegistryNotFound";

    private String reportName;
    private String managerName;

    public RPTReportRegistrationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * 
     * @param reportName
     * @param managerName
     */
    public RPTReportRegistrationException(String reportName, String managerName) {
        // This two-name constructor always means the report was already registered.
        super(REPORT_ALREADY_REGISTERED_ERROR_CODE);
        this.reportName = reportName;
        this.managerName = managerName;
    }

    /**
     * Constructor.
     * 
     * @param reportName
     * @param managerName
     * @param cause
     */
    public RPTReportRegistrationException(String reportName,
            String managerName, Throwable cause) {
        // This three-argument constructor always reports a remote registration problem.
        super(REMOTE_REGISTRATION_PROBLEM, cause);
        this.reportName = reportName;
        this.managerName = managerName;
    }

    public RPTReportRegistrationException(String errorCode) {
        super(errorCode);
    }

    /**
     * Constructor.
     * 
     * @param errorCode
     * @param cause
     */
    public RPTReportRegistrationException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * Returns new RPTReportRegistrationException with error code
     * "RemoteRegistryIsNull"
     * 
     * @return exception
     */
    public static RPTReportRegistrationException createRemoteRegistryIsNotInitialized() {
        return new RPTReportRegistrationException(
                REMOTE_REGISTRY_IS_NOT_INITIALIZED);
    }

    /**
     * Returns new RPTReportRegistrationException with error code
     * "ReportCannotBeUnregistered"
     * 
     * @return exception
     */
    public static RPTReportRegistrationException createReportCannotBeUnregisteredException(
            String reportName, String manName, Throwable cause) {
        RPTReportRegistrationException exc = new RPTReportRegistrationException(
                REPORT_CANNOT_BE_UNREGISTERED_CODE, cause);
        exc.reportName = reportName;
        exc.managerName = manName;

        return exc;
    }

    /**
     * Returns an exception with error code "RemoteRegistryNotFound"
     * 
     * @param manName
     * @return exception
     */
    public static RPTReportRegistrationException createReportCannotBeRegisteredOnUnknownManager(
            String reportName, String manName) {
        RPTReportRegistrationException exc = new RPTReportRegistrationException(
                REMOTE_REGISTRY_NOT_FOUND);
        exc.reportName = reportName;
        exc.managerName = manName;

        return exc;
    }

    /**
     * Returns the name of the report
     */
    public String getReportName() {
        return this.reportName;
    }

    /**
     * Returns the name of the report manager
     */
    public String getManagerName() {
        return this.managerName;
    }

    /**
     * Exposes "report" and "manager" for message substitution; any other key yields null, and a
     * null key throws.
     */
    public IValueProvider getValueProvider() {
        return new IValueProvider() {
            public Object getValue(Object key) {
                if (key.equals("report")) {
                    return RPTReportRegistrationException.this.reportName;
                }

                if (key.equals("manager")) {
                    return RPTReportRegistrationException.this.managerName;
                }

                return null;
            }

        };
    }

}
