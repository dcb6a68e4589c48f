package com.zalrizo.util.data;

import com.zalrizo.util.ExternalClassLoader;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.behaviour.OracleDbBehaviour;
import com.zalrizo.util.data.behaviour.SQLdbBehaviourFactory;
import com.zalrizo.util.data.failoverdb.SQLFailoverDbSystem;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

public class SQLConnectionFactory
implements ISQLConnectionFactory
{
	/** Property to check database thread serialization. */
	protected static final String CHECK_CONCURRENCY_OPTION = "checkDBConcurrency";

	protected static final boolean SYNC_FULL_LOG = false;

	/** Property to serialize (synchronize) DB connections. */
	protected static final String SYNC_DB_CONNECTIONS_OPTION = "syncDBConnections";

	/**
	 * @param driverClassName Name of the driver required to create source DB connection.
	 * @throws ClassNotFoundException If the driver with the given name is not found.
	 */
	@Override
	public void loadDriver(String driverClassName) 
	throws ClassNotFoundException
	{
		loadDriver(null, driverClassName);
	}

	/**
	 * Loads the driver class with the given name.
	 * @param driverJarname Name of JAR file that contains the driver class; it is added to the class path
	 * when this class is loaded by the {@link ExternalClassLoader}.
	 * @param driverClassName Name of the driver class.
	 * @throws ClassNotFoundException If driver class was not found.
	 */
	@Override
	public synchronized void loadDriver(String driverJarname, String driverClassName) 
	throws ClassNotFoundException
	{
		// The JAR is added only when this class was loaded by ExternalClassLoader; otherwise the
		// driver must already be on the classpath.
		if (this.getClass().getClassLoader() == ExternalClassLoader.getInstance())
		{
			ExternalClassLoader.getInstance().addToClassPath(driverJarname);
		}

		Class.forName(driverClassName);
	}	
	
	/**
	 * {@inheritDoc}
	 * If the system property is set, {@link DBConcurrecyChecker} checks database thread
	 * serialization of the created connection.
	 */
	@Override
	public synchronized Connection getConnection(String srcURL, String srcUserName,	String srcPassword)
	throws SQLException 
	{
		Connection connection = DriverManager.getConnection(srcURL, srcUserName, srcPassword);

		String dbProductName = null;
		try
		{
			// If the product name cannot be read it stays null and is passed on as null. The
			// failure is only logged, and the connection is still returned.
			dbProductName = connection.getMetaData().getDatabaseProductName();
		}
		catch (SQLException e)
		{
			GlobalSystem.getLogFacility().warning().write(2, e);
		}

		SQLFailoverDbSystem.secureMsSqlConnection(connection, dbProductName);
		
		if (Boolean.getBoolean(CHECK_CONCURRENCY_OPTION))
		{
			// Wrapper order matters: the concurrency checker sits inside the synchronizing proxy,
			// so it sees calls only after they are serialized.
			connection = (Connection)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
					new Class[] {Connection.class}, new DBConcurrecyChecker(connection));
		}
		
		// Serialize Oracle connections by default.
		boolean forceSerialization = SQLdbBehaviourFactory.getInstance().getSQLBehaviour(dbProductName) instanceof OracleDbBehaviour; 
		// The system property can override the default in both directions; Oracle connections are
		// synchronized unless it is set to false.
		boolean serializeConnections = UtilityFunctions.getSystemPropertyBooleanValue(SYNC_DB_CONNECTIONS_OPTION, forceSerialization);
		if (serializeConnections)
		{
			connection = (Connection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
																new Class[] { Connection.class },
																new SQLSynchronizedConnection(connection));
		}

		return connection;
	}

	@Override
	public synchronized Enumeration<Driver> getDrivers()
	{
		return DriverManager.getDrivers();
	}
}
