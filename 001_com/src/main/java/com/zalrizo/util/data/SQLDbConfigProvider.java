/*
 * Holds one database's connection settings (driver, URL, user, password, reconnect attempt count
 * and interval), set once in the constructor and read back through getters; subclasses may reach
 * the protected fields directly.
 */
package com.zalrizo.util.data;

/**
 * Provides database configuration options.
 * These options should be derived from configuration.
 * 
 *
 */
public class SQLDbConfigProvider
{
	protected String	driver_;
	protected String	url_;
	protected String	user_;
	protected String	password_;
	protected int		reconnectAttempts_;
	protected int		reconnectInterval_;

	/**
	 * Stores each argument as given, with no checks, so null strings or negative counts pass
	 * through unchanged.
	 */
	public SQLDbConfigProvider(String driver,
			   String url,
			   String user,
			   String password,
			   int reconnectAttempts,
			   int reconnectInterval
			   )
	{
		driver_	= driver;
		url_		= url;
		user_		= user;
		password_	= password;
		reconnectAttempts_	= reconnectAttempts;
		reconnectInterval_	= reconnectInterval;
	}
	
	
	public String getDriver()
	{
		return driver_;
	}

	public String getUrl()
	{
		return url_;
	}

	public String getUser()
	{
		return user_;
	}

	public String getPassword()
	{
		return password_;
	}

	public int getReconnectAttempts()
	{
		return reconnectAttempts_;
	}


	public int getReconnectInterval()
	{
		return reconnectInterval_;
	}
}
