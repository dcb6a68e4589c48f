package com.zalrizo.report;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.IValueProvider;

import java.util.Arrays;

/** ************************************************************************
 Report Creation Exception class. Provides an error code and human-readable
 error message relating to report creating error.

 ************************************************************************ */

public class RPTReportCreationException extends RPTException
{
    private static final long serialVersionUID = 1L;

    /** WrongElementStructure means that an invalid element was found in element structure.
     */
    protected static final String WRONG_ELEMENT_STRUCTURE = "WrongElementStructure";
    /** UnregisteredElementSpecificationType error is set when Element specification is of unregistered type.
     */
    protected static final String UNREGISTERED_ELEMENT_SPECIFICATION_TYPE = "UnregisteredElementSpecificationType";
    /** ReportCannotBeCreatedWithoutName means that Report can't be created without a name.
     */
    protected static final String REPORT_CANNOT_BE_CREATED_WITHOUT_NAME = "ReportCannotBeCreatedWithoutName";
    /** ReportCannotBeCreatedBasedOnNullSpec means that report specification is null.
     */
    protected static final String REPORT_CANNOT_BE_CREATED_BASED_ON_NULL_SPEC = "ReportCannotBeCreatedBasedOnNullSpec";
    /** NotAccessibleSatellites means that no satellites were accessible for report
     */
    protected static final String NO_ACCESSIBLE_SATELLITES = "NotAccessibleSatellites";
    /** ReplicatedManager means that a report cannot be created on replicated manager.
     */
    protected static final String REPLICATED_MANAGER = "ReplicatedManager";
    /** EmptyReportAccessInfo means that a report cannot be created with Empty Report Info.
     */
    protected static final String EMPTY_REPORT_ACCESS_INFO = "EmptyReportAccessInfo";
    /** ReportCannotBeCreated means that the report cannot be created on the given managers.
     */
    protected static final String REPORT_CANNOT_BE_CREATED = "ReportCannotBeCreated";

    // ---------------------------------------------------------------------------

    /**
     * Element type represented by String
     */
    protected String elementType_;
    /**
     * Report name represented by String
     */
    protected String reportName_;
    /**
     * Manager names represented by String array
     */
    protected String[] managerNames_;

    // --------------------------------------------------------------------------

    /**
     * Default Constructor for {@link RPTReportCreationException}. Element type is not set.
     */
    public RPTReportCreationException()
    {}

    // --------------------------------------------------------------------------

    /**
     * Constructor for {@link RPTReportCreationException} using a parent exception.
     * Element type is not set.
     * @param reason Throwable parent for the Creation exception.
     */
    public RPTReportCreationException(Throwable reason)
    {
        // A cause only: no error code or element type is set here.
        super(reason);
    }

    // --------------------------------------------------------------------------

    /**
     * Constructor for {@link RPTReportCreationException} using element type.
     * Unregistered element type exception is set.
     * @param elementType String representation of the element type.
     */
    public RPTReportCreationException(String elementType)
    {
        // A single string argument means an unregistered spec type; it is not a report name.
        setErrorCode(UNREGISTERED_ELEMENT_SPECIFICATION_TYPE);
        elementType_ = elementType;
    }

    // --------------------------------------------------------------------------
    /**
     * Constructor for {@link RPTReportCreationException} using report and manager names.
     * Sets general report cannot be created exception.
     * @param reportName String representation of the report name.
     * @param managerName String representations of the manager names.
     */
    public RPTReportCreationException(String reportName, String[] managerName)
    {
        // The manager array is kept as given, not copied, and may be null.
        setErrorCode(REPORT_CANNOT_BE_CREATED);
        reportName_ = reportName;
        managerNames_ = managerName;
    }

    // --------------------------------------------------------------------------

    /**
     * Constructor for {@link RPTReportCreationException} using a parent exception and element type.
     * Sets WrongElementStructure exception.
     * @param reason Throwable parent exception for the Creation exception.
     * @param elementType String representation of the element type.
     */
    public RPTReportCreationException(Throwable reason, String elementType)
    {
        // A reason plus a type means a wrong element structure, unlike the single-string
        // constructor.
        super(reason);

        setErrorCode(WRONG_ELEMENT_STRUCTURE);
        elementType_ = elementType;
    }

    // --------------------------------------------------------------------------

    /**
     * Creates a {@link RPTReportCreationException}.
     * Sets ReportCannotBeCreatedWithoutName exception.
     */
    public static RPTReportCreationException createReportCannotBeCreatedWithoutName()
    {
        // The factory methods use the default constructor and set only the error code, so every
        // field stays null.
        RPTReportCreationException exception = new RPTReportCreationException();
        exception.setErrorCode(REPORT_CANNOT_BE_CREATED_WITHOUT_NAME);
        return exception;
    }

    // --------------------------------------------------------------------------

    /**
     * Creates a {@link RPTReportCreationException}.
     * Sets ReportCannotBeCreatedBasedOnNullSpec exception.
     */
    public static RPTReportCreationException createReportCannotBeCreatedBasedOnNullSpec()
    {
        RPTReportCreationException exception = new RPTReportCreationException();
        exception.setErrorCode(REPORT_CANNOT_BE_CREATED_BASED_ON_NULL_SPEC);
        return exception;
    }
    
    // --------------------------------------------------------------------------
    
    /**
     * Creates a {@link RPTReportCreationException} using parameters.
     * Sets no accessible satellites exception.
     */
    public static RPTReportCreationException createNoAccessibleSatellites(
        String reportName_, String missingSatelliteName_)
    {
        RPTReportCreationException exception = new RPTReportCreationException();
        exception.setErrorCode(NO_ACCESSIBLE_SATELLITES);
        exception.reportName_ = reportName_;
        // The one missing satellite is kept in managerNames_ as a one-element array, so the
        // "managerNames" key shows a list of size one.
        exception.managerNames_ = new String[]{missingSatelliteName_};
        return exception;
    }
    
    // --------------------------------------------------------------------------
    
    /**
     * Creates a {@link RPTReportCreationException}.
     * Sets replicated manager cannot create reports exception.
     */
    public static RPTReportCreationException createReplicatedManagerCannotCreateReports()
    {
        RPTReportCreationException exception = new RPTReportCreationException();
        exception.setErrorCode(REPLICATED_MANAGER);
        return exception;
    }
  
    // --------------------------------------------------------------------------
  
    /**
     * Creates a {@link RPTReportCreationException}.
     * Sets emptyReportAccessInfo exception.
     */
    public static RPTReportCreationException createEmptyReportAccessInfo()
    {
        RPTReportCreationException exception = new RPTReportCreationException();
        exception.setErrorCode(EMPTY_REPORT_ACCESS_INFO);
        return exception;
    }
    
    // --------------------------------------------------------------------------
    
    /**
     * Message Provider.
     */
    public IValueProvider getValueProvider()
    {
        return new IValueProvider() {
            public Object getValue(Object property)
            {
                // The property must not be null. Keys other than the four listed yield null.
                if (property.equals("reportName"))
                    return getReportName();
                else if (property.equals("managerNames"))
                    return Arrays.asList(getManagerNames());
                else if (property.equals("elementType"))
                    return getElementType();
                else if (property.equals("error"))
                    return getTriggeringExceptionMessage();
                else
                    return null;
            }
        };
    }
    
    // --------------------------------------------------------------------------

    /**
     * Returns string representation of the element type.
     * @return elementType_
     */
    public String getElementType()
    {
        return elementType_;
    }

    // --------------------------------------------------------------------------
    
    /** Return report name.
     */
    public String getReportName()
    {
        return reportName_;
    }
    
    // --------------------------------------------------------------------------
    
    /** Returns all manager names. This method may return null. 
     */
    public String[] getManagerNames()
    {
        // The internal array is returned without a copy.
        return managerNames_;
    }

    // --------------------------------------------------------------------------
    
    public static void main(String [] args)
    {
        try
        {
            // Message text is resolved through the directory, so it must be initialized before the
            // exceptions are printed.
            DirectorySystem.initializeDefault("\\Acme\\Projects\\Directory\\");
            // Each line prints one of the construction paths, so the messages for each error code
            // can be checked.
            System.out.println(new RPTReportCreationException (new Exception("Simple exception")));
            System.out.println(new RPTReportCreationException (new Exception("Reason for wrong element type"),
                    "ELEMENT_TYPE"));
            System.out.println(new RPTReportCreationException ("ELEMENT_TYPE"));
            System.out.println(RPTReportCreationException.createEmptyReportAccessInfo());
            System.out.println(RPTReportCreationException.createNoAccessibleSatellites("some_report", "some_manager"));
            System.out.println(RPTReportCreationException.createReportCannotBeCreatedBasedOnNullSpec());
            System.out.println(RPTReportCreationException.createReportCannotBeCreatedWithoutName());
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
    }

    // --------------------------------------------------------------------------

}
