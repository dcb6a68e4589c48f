package com.zalrizo.report;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.IValueProvider;

/**
 * Exception indicating absence of access rights needed for performing specified operation.
 */

public class RPTSecurityException extends RPTException 
{
	private static final long serialVersionUID = 1L;
    
	// Error codes
	/** New reports cannot be created: necessary rights to access manager are absent for current user */
	protected static final String USER_HAS_NOT_RIGHTS_TO_CREATE_REPORTS = "UserHasNotRightsToCreateReports";
    /** Current user has no rights to get reports */
	protected static final String USER_HAS_NOT_RIGHTS_TO_GET_REPORTS = "UserHasNotRightsToGetReports";
    /** Current user has no rights to get report count */
	protected static final String USER_HAS_NOT_RIGHTS_TO_GET_REPORT_COUNT = "UserHasNotRightsToGetReportCount";
    /** Current user has no rights to get report names */
	protected static final String USER_HAS_NOT_RIGHTS_TO_GET_REPORT_NAMES = "UserHasNotRightsToGetReportNames";
    /** Current user has no rights to check existence of a report */
	protected static final String USER_HAS_NOT_RIGHTS_TO_CHECK_REPORT_EXISTENCE = "UserHasNotRightsToCheckReportExistence";
	/** Current user has no rights to register a report with specified manager */
	protected static final String USER_HAS_NOT_RIGHTS_TO_PERFORM_REPORT_REGISTRATION_OPERATION = "UserHasNotRightsToPerformReportRegistrationOperation";
	/** Current user has no rights to unregister a report from specified manager */
	protected static final String USER_HAS_NOT_RIGHTS_TO_PERFORM_REPORT_UNREGISTRATION_OPERATION = "UserHasNotRightsToPerformReportUnregistrationOperation";
	/** Current user has no rights to register an assistant with specified manager */
	protected static final String USER_HAS_NOT_RIGHTS_TO_PERFORM_ASSISTANT_REGISTRATION_OPERATION = "UserHasNotRightsToPerformAssistantRegistrationOperation";
	/** Exception indicates that the given query applied to specified manager 
	 *	cannot access the data.
	 */
	protected static final String THERE_ARE_NO_RIGHTS_TO_USE_GIVEN_QUERY = "ThereAreNoRightsToUseGivenQuery";
	
	/** User and manager details */
    private String userId;
    private String managerName;
    /** Query type details */
    private String queryType;

    
	/**
	 * Leaves userId and managerName null. Only the query factory uses this constructor, and it
	 * fills queryType instead.
	 */
	protected RPTSecurityException()
	{
	}


	/**
	 * queryType stays null for every error code built through this constructor.
	 */
	protected RPTSecurityException(String theErrorCode, String theUserId, String theManagerName)
	{
		setErrorCode(theErrorCode);
        userId = theUserId;
        managerName = theManagerName;
	}

	
	/**
	 * Creates exception object with USER_HAS_NOT_RIGHTS_TO_CREATE_REPORTS 
	 * error code.
	 * Use static methods to perform initialization.
	 */
	public static RPTSecurityException createUserHasNotRightsToCreateReports(
			String theUserId, String theManagerName)
	{
		return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_CREATE_REPORTS, theUserId, theManagerName);
	}

	/**
	 * Creates exception object with USER_HAS_NOT_RIGHTS_TO_GET_REPORTS 
	 * error code.
	 * Use static methods to perform initialization.
	 */
	public static RPTSecurityException createUserHasNotRightsToGetReports(
			String theUserId, String theManagerName)
	{
		return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_GET_REPORTS, theUserId, theManagerName);
	}

    /**
     * Creates exception object with USER_HAS_NOT_RIGHTS_TO_GET_REPORT_COUNT 
     * error code.
     * Use static methods to perform initialization.
     */
    public static RPTSecurityException createUserHasNotRightsToGetReportCount(
            String theUserId, String theManagerName)
    {
        return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_GET_REPORT_COUNT, theUserId, theManagerName);
    }

    /**
     * Creates exception object with USER_HAS_NOT_RIGHTS_TO_GET_REPORT_NAMES 
     * error code.
     * Use static methods to perform initialization.
     */
    public static RPTSecurityException createUserHasNotRightsToGetReportNames(
            String theUserId, String theManagerName)
    {
        return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_GET_REPORT_NAMES, theUserId, theManagerName);
    }

    /**
     * Creates exception object with USER_HAS_NOT_RIGHTS_TO_CHECK_REPORT_EXISTENCE 
     * error code.
     * Use static methods to perform initialization.
     */
    public static RPTSecurityException createUserHasNotRightsToCheckReportExistence(
            String theUserId, String theManagerName)
    {
        return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_CHECK_REPORT_EXISTENCE, theUserId, theManagerName);
    }
	
	/**
	 * Creates exception object with USER_HAS_NOT_RIGHTS_TO_PERFORM_REPORT_REGISTRATION_OPERATION 
	 * error code.
	 * Use static methods to perform initialization.
	 */
	public static RPTSecurityException createUserHasNotRightsToPerformReportRegistrationOperation(
			String theUserId, String theManagerName)
	{
		return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_PERFORM_REPORT_REGISTRATION_OPERATION, theUserId, theManagerName);
	}

    /**
     * Creates exception object with USER_HAS_NOT_RIGHTS_TO_PERFORM_REPORT_UNREGISTRATION_OPERATION 
     * error code.
     * Use static methods to perform initialization.
     */
    public static RPTSecurityException createUserHasNotRightsToPerformReportUnregistrationOperation(
            String theUserId, String theManagerName)
    {
        return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_PERFORM_REPORT_UNREGISTRATION_OPERATION, theUserId, theManagerName);
    }
	
	/**
	 * Creates exception object with USER_HAS_NOT_RIGHTS_TO_PERFORM_ASSISTANT_REGISTRATION_OPERATION 
	 * error code.
	 * Use static methods to perform initialization.
	 */
	public static RPTSecurityException createUserHasNotRightsToPerformAssistantRegistrationOperation(
			String theUserId, String theManagerName)
	{
		return new RPTSecurityException(USER_HAS_NOT_RIGHTS_TO_PERFORM_ASSISTANT_REGISTRATION_OPERATION, theUserId, theManagerName);
	}
	
	
	/**
	 * Creates exception object with THERE_ARE_NO_RIGHTS_TO_USE_GIVEN_QUERY 
	 * error code.
	 * Use static methods to perform initialization.
	 */
	public static RPTSecurityException createThereAreNoRightsToUseGivenQuery(IRPTStateQuery query)
	{
        // query must be non-null, because query.getClass() is called on it. userId and managerName
        // stay null, so the "user" and "manager" keys resolve to null.
        RPTSecurityException e = new RPTSecurityException();
        e.setErrorCode(THERE_ARE_NO_RIGHTS_TO_USE_GIVEN_QUERY);
        // Stores whatever name the registry maps to the concrete query class, which may be null if
        // the class has no mapping.
        e.queryType = RPTQueryMetaDataRegistry.getInstance().getQueryTypeByClass(query.getClass());
        return e;
	}

	/**
	 * Returns user identifier that caused this exception
     * 
     * @return user Id
	 */
	public String getUserId()
	{
		return userId;
	}
    
    /**
     * Returns manager name of the manager that caused this exception.
     * 
     * @return manager name 
     */
	public String getManagerName()
	{
		return managerName;
	}
    
    /**
     * Returns query type that caused this exception
     * 
     * @return query type name
     */
    public String getQueryType() {
        return queryType;
    }
    
    /**
     * Recognised keys are "manager", "user" and "query". Any other key yields null, and a null key
     * throws NullPointerException. The getters are read at lookup time, not when the provider is
     * created.
     */
    @Override
    public IValueProvider getValueProvider()
    {
        return new IValueProvider()
        {
            public Object getValue(Object key)
            {
                if (key.equals("manager"))
                    return getManagerName();
                if (key.equals("user"))
                    return getUserId();
                if (key.equals("query"))
                    return getQueryType();
                return null;
            }
        };
    }
    
	/**
	 * Manual check that prints several factory-built exceptions. The directory is initialised
	 * first, and any failure, including that initialisation, is printed to stderr instead of being
	 * thrown.
	 */
	public static void main(String[] args)
	{
		try
		{
			DirectorySystem.initializeDefault("C:/Apps/Releases/ReportPlatform/RPTInfra2.0/release/demo/Directory");
			System.out.println(createUserHasNotRightsToGetReports("USER", "MANAGER"));
			System.out.println(createUserHasNotRightsToGetReportCount("USER", "MANAGER"));
			System.out.println(createUserHasNotRightsToGetReportNames("USER", "MANAGER"));
			System.out.println(createUserHasNotRightsToCheckReportExistence("USER", "MANAGER"));
			System.out.println(createUserHasNotRightsToPerformReportRegistrationOperation("USER", "MANAGER"));
			System.out.println(createUserHasNotRightsToPerformAssistantRegistrationOperation("USER", "MANAGER"));
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
	}
}
