/*
 * Signals a rejected listener attachment, with one error code per kind of rejection and only the
 * report names relevant to that code filled in. The constructors and static factories each set the
 * code and fill their matching fields. getValueProvider exposes those fields under fixed keys,
 * such as "report", "listener", "source", "filter" and "error", so message text can be built from
 * them.
 */
package com.zalrizo.report;

import com.zalrizo.util.IValueProvider;

/**
 * Defines an exception class which user has to catch in order to
 * handle invalid attempts to use listeners.
 */

public class RPTIllegalListenerException extends RPTException
{
    private static final long serialVersionUID = 1L;

    public static final String ATTEMPT_ATTACH_REPORT_TO_ITSELF =
        "AttemptAttachReportToItself";

    public static final String ATTEMPT_ATTACH_REPORT_TO_DEPENDED_ON_ITSELF =
            "AttemptAttachReportToDependedOnItself";

    public static final String CANNOT_ATTACH_TO_LOCAL_REPORT =
            "CannotAttachToLocalReport";

    public static final String REPORT_FILTER_IS_NOT_ALLOWED =
            "ReportFilterIsNotAllowed";

    public static final String CANNOT_CREATE_FILTER =
            "CannotCreateFilter";

    /**
     * Each field is filled only by the constructor or factory for its error code and stays null
     * otherwise.
     */
    private String attachedToItselfReportName;
    private String attachedToDependedOnReportName;
    private String dependentReportName;
    private String reportFilterName;

    /*
    * Default constructor.
    */

    public RPTIllegalListenerException()
    {
    }

    /**
     * Constructor, accepting report data.
     * @param reportName  report name.
     */

    public RPTIllegalListenerException(String reportName)
    {
        super();
        // A single name means a report was attached to itself.
        setErrorCode(ATTEMPT_ATTACH_REPORT_TO_ITSELF);
        attachedToItselfReportName = reportName;
    }

    /**
     * Constructor for <code>Throwable</code> argument.
     * @param exception - <code>Throwable</code> object
     */

    public RPTIllegalListenerException(Throwable exception)
    {
        super(exception);
    }


    /**
     * Constructor, accepting attached to dependent another report name and
     * attached report name itself.
     * @param attachedToDependedOnReportName  attached to dependent report name.
     * @param dependentReportName dependent report name.
     */

    public RPTIllegalListenerException(String attachedToDependedOnReportName,
                                        String dependentReportName)
    {
        super();
        // The two-name form records a report attached to one that depends on it.
        setErrorCode(ATTEMPT_ATTACH_REPORT_TO_DEPENDED_ON_ITSELF);
        this.attachedToDependedOnReportName = attachedToDependedOnReportName;
        this.dependentReportName = dependentReportName;
    }


    public static RPTIllegalListenerException createCannotAttachToLocalReport(
            String reportName, String attachedToReportName)
    {
        RPTIllegalListenerException result = new RPTIllegalListenerException();
        result.setErrorCode(CANNOT_ATTACH_TO_LOCAL_REPORT);
        // The attached-to report goes in the same field as the depended-on name, so the value
        // provider's "listener" key returns it and "source" returns reportName.
        result.attachedToDependedOnReportName = attachedToReportName;
        result.dependentReportName = reportName;
        return result;
    }

    public static RPTIllegalListenerException createReportFilterIsNotAllowed(
            String sourceReportName)
    {
        RPTIllegalListenerException e = new RPTIllegalListenerException();
        e.setErrorCode(REPORT_FILTER_IS_NOT_ALLOWED);
        e.reportFilterName = sourceReportName;
        return e;
    }

    public static RPTIllegalListenerException createCannotCreateFilter(Exception reason) {
        // The reason goes to the Throwable constructor rather than into a field.
        RPTIllegalListenerException result = new RPTIllegalListenerException(reason);
        result.setErrorCode(CANNOT_CREATE_FILTER);
        return result;

    }

    public String getAttachedToItselfReportName() {
        return attachedToItselfReportName;
    }

    public String getAttachedToDependedOnReportName()
    {
        return attachedToDependedOnReportName;
    }

    public String getDependentReportName()
    {
        return dependentReportName;
    }

    public String getReportFilterName() {
        return reportFilterName;
    }

    public IValueProvider getValueProvider()
    {
        return new IValueProvider()
        {
            public Object getValue(Object key)
            {
                // The key must not be null, since equals is called on it, and unknown keys give
                // null. The anonymous class calls the getters, so each lookup reads the
                // exception's current fields.
                if(key.equals("report"))
                {
                    return getAttachedToItselfReportName();
                }
                else if(key.equals("listener"))
                {
                    return getAttachedToDependedOnReportName();
                }
                else if(key.equals("source"))
                {
                    return getDependentReportName();
                }
                else if(key.equals("filter"))
                {
                    return getReportFilterName();
                }
                else if(key.equals("error"))
                {
                    return getTriggeringExceptionMessage();
                }
                else return null;
            }
        };
    }
}
