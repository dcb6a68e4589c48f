/*
 * Reports a failed login. The exception message is one of a fixed set of keys, and the static
 * factories, one per failure kind, also fill the user name, application name or old version that
 * fits that kind. getValueProvider exposes these three fields under the keys "userName", "version"
 * and "appName". The setters can change the fields after creation.
 */
package com.zalrizo.security.authenticator;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.Version;

/**
 * Class SecurityLoginException is thrown during erroneous attempt of user log in. 
 * 
 */
public class SecurityLoginException extends com.zalrizo.security.SecurityException 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * These are message keys, not text shown as is; each factory passes one as the exception
     * message.
     */
    protected static final String OLD_VERSION = "OldVersion"; 
    protected static final String WRONG_PASSWORD = "WrongUserOrPassword";
    protected static final String NO_ACCESS_IN_APPLICATION = "NoAccessInApplication";    
    protected static final String NO_ACCESS_TO_AUTHENTICATOR = "NoAccessToAuthenticatorService";
    protected static final String EXCEED_HOST_LICENSE = "ExceedHostLicense";
    protected static final String MULTILOGIN_IS_NOT_ALLOWED = "MultiloginIsNotAllowed";
    protected static final String INVALID_DEPLOYMENT_ID = "InvalidDeploymentId";

    protected String userName_;
	protected String appName_;
	protected Version oldVersion_;

	protected SecurityLoginException(String message)
	{
		super(message);
	}
	
	protected SecurityLoginException(String message, Throwable cause)
    {
		super(message, cause);
	}
	
	/**
	 * Leaves the message and all three detail fields unset.
	 */
	public SecurityLoginException()
	{
		super();
	}

	public static SecurityLoginException createInvalidDeploymentId()
	{
		return new SecurityLoginException(INVALID_DEPLOYMENT_ID);
	}
	
	/**
	 * Only this factory records a version, so getVersion returns null for every other kind.
	 */
	public static SecurityLoginException createOldVersion(Version oldVersion)
    {
		SecurityLoginException ex = new SecurityLoginException(OLD_VERSION);
		ex.oldVersion_ = oldVersion;
		return ex;
	}
	
	public static SecurityLoginException createWrongUserOrPassword(String userName)
    {
		SecurityLoginException ex = new SecurityLoginException(WRONG_PASSWORD);
		ex.userName_ = userName;
		return ex;
	}

	/**
	 * Both names are kept so that the provider below can supply "userName" and "appName".
	 */
	public static SecurityLoginException createNoAccessInApplication
            (String userName, String appName)
    {
		SecurityLoginException ex =
			new SecurityLoginException(NO_ACCESS_IN_APPLICATION);

		ex.userName_ = userName;
		ex.appName_ = appName;
		
		return ex;
	}
    
    public static SecurityLoginException createNoAccessToAuthenticatorService()
    {
        SecurityLoginException ex = new SecurityLoginException(NO_ACCESS_TO_AUTHENTICATOR);

        return ex;
    }
	
	public static SecurityLoginException createExceedHostLicence()
    {
		return new SecurityLoginException(EXCEED_HOST_LICENSE);
	}
	
	public static SecurityLoginException createMultiloginIsNotAllowed(String userName, String applicationName)
    {
        SecurityLoginException loginEx = new SecurityLoginException(MULTILOGIN_IS_NOT_ALLOWED);
        loginEx.userName_ = userName;
        loginEx.appName_ = applicationName;
        
		return loginEx;
	}

	/**
	 * @return the userName
	 */
	public String getUserName()
	{
		return userName_;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName)
	{
		this.userName_ = userName;
	}

	/**
	 * @return the appName
	 */
	public String getAppName()
	{
		return appName_;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName)
	{
		this.appName_ = appName;
	}

	/**
	 * @return the old version
	 */
	public Version getVersion()
	{
		return oldVersion_;
	}

	/**
	 * @param appVersion the old version to set
	 */
	public void setVersion(Version appVersion)
	{
		this.oldVersion_ = appVersion;
	}

	@Override
	public IValueProvider getValueProvider()
	{
		// The anonymous provider reads the fields at call time, so later setter calls are
		// reflected in what it returns.
		return new IValueProvider()
		{
			public Object getValue(Object key)
			{
				// The key is compared with equals, so a null key throws NullPointerException; an
				// unknown key returns null.
				if (key.equals("userName"))
				{
					return userName_;
				}
				if (key.equals("version"))
				{
					return oldVersion_;
				}
				if (key.equals("appName"))
				{
					return appName_;
				}
				
				return null;
			}
		};
	}
}
