package com.zalrizo.util.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Provides an interface for creating SQL connections for data stored in SQL databases.
 * 
 */
public interface ISQLConnectionFactory
{
	/**
	 * Loads the SQL {@link java.sql.Driver} with the given driver class name.
	 * @param driverClassName Class name
	 * @throws ClassNotFoundException If the SQL {@link java.sql.Driver} is not found with the given driver class name.
	 */
	void loadDriver(String driverClassName) throws ClassNotFoundException;

	/**
	 * Loads the SQL {@link java.sql.Driver} with the given driver class name.
	 * @param driverJarname Name of the JAR-file as part of the classpath.
	 * @param driverClassName Class name
	 * @throws ClassNotFoundException If the SQL {@link java.sql.Driver} is not found with the given driver class name.
	 */
	void loadDriver(String driverJarname, String driverClassName) throws ClassNotFoundException;

	/**
	 * Retrieves an enumeration of the {@link java.sql.Driver} instances currently loaded 
	 * that this factory may choose when creating a {@link java.sql.Connection}.
	 * @return An enumeration of the SQL {@link java.sql.Driver}
	 */
	Enumeration getDrivers(); // of SQL drivers

	/**
	 * Creates a SQL {@link java.sql.Connection} with the source URL, user name for connecting purposes 
	 * and password.
	 * @param srcURL URL of the source.
	 * @param srcUserName User name for connecting purposes.
	 * @param srcPassword Password.
	 * @return SQL {@link java.sql.Connection} to be established.
	 * @throws SQLException If any error occurs during the creation of the SQL {@link java.sql.Connection}. 
	 */
	Connection getConnection(String srcURL, String srcUserName, String srcPassword) throws SQLException;
}
