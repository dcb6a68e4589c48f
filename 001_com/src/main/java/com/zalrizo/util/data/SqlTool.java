/*
 * Runs one SQL statement given on the command line against a JDBC database and prints any rows to
 * standard output. The constructor does all the work: parseArguments loads the driver class and
 * fills the url, user, password and query fields, then runQuery opens a connection and executes
 * the statement. Wherever the tool cannot go on, it ends the JVM through System.exit with status
 * 1, so it is meant to run as its own process.
 */
package com.zalrizo.util.data;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Class for execution queries in database from command line.
 */
public class SqlTool
{
	public static final String CFG_DRIVER_CLASS 	= "driver";
	public static final String CFG_URL 				= "url";
	public static final String CFG_USER 			= "user";
	public static final String CFG_PASSWORD 		= "password";
	public static final String CFG_QUERY 			= "query";
	public static final String CFG_QUERY_FILE 		= "queryFile";
	public static final String CFG_HELP 			= "help";
	public static final String CFG_HELP2 			= "?";

	private String url;
	private String user;
	private String password;
	private String query;

	/**
	 * Parsing must come first because runQuery reads the fields it sets, and query is never null
	 * when runQuery starts, since parseArguments exits otherwise.
	 */
	public SqlTool(String[] args)
	{
		parseArguments(args);
		runQuery();
	}

	private void parseArguments(String[] args)
	{
		CmdArgParser argParser = new CmdArgParser(args);

		OrderedMap optionsMetaData = new OrderedMap();
		optionsMetaData.put(CFG_DRIVER_CLASS, new int[]{1,1});
		optionsMetaData.put(CFG_URL, 		new int[]{1,1});
		optionsMetaData.put(CFG_USER, 		new int[]{1,1});
		optionsMetaData.put(CFG_PASSWORD,	new int[]{1,0});
		optionsMetaData.put(CFG_QUERY, 		new int[]{1,0});
		optionsMetaData.put(CFG_QUERY_FILE,	new int[]{1,0});
		optionsMetaData.put(CFG_HELP, 		new int[]{0,0});
		optionsMetaData.put(CFG_HELP2, 		new int[]{0,0});

		argParser.setValidOptionMetaData(optionsMetaData);

		// A valid call with help or ? prints usage and exits with 0; an invalid call prints the
		// same usage and exits with 1.
		if (!argParser.isValid() || argParser.isOptionSet(CFG_HELP) || argParser.isOptionSet(CFG_HELP2))
		{
			System.err.println("Usage:\njava " + this.getClass().getName() + " " +
				CmdArgParser.generateValidSyntax(optionsMetaData));
			System.exit(argParser.isValid() ? 0 : 1);
		}

		// A driver class that cannot be loaded is only reported here; the tool goes on and the
		// later getConnection call decides the outcome.
		try
		{
			String driverClassName = argParser.getOptionValue(CFG_DRIVER_CLASS);
			Class.forName(driverClassName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		url = argParser.getOptionValue(CFG_URL);
		user = argParser.getOptionValue(CFG_USER);
		password = argParser.getOptionValue(CFG_PASSWORD);
		query = argParser.getOptionValue(CFG_QUERY);

		// A query file, when given, replaces any query option; if it cannot be loaded the query
		// becomes null and the tool exits below even when a query option was set.
		String queryFile = argParser.getOptionValue(CFG_QUERY_FILE);
		if (queryFile != null)
		{
			try
			{
				query = UtilityFunctions.loadResource(queryFile);
			}
			catch(BadResourceException e)
			{
				System.err.println("Cannot load query from " + queryFile + ": " + e);
				query = null;
			}
		}

		if (query == null)
		{
			System.err.println("Query is not specified. Exiting.");
			System.exit(1);
		}
	}

	private void runQuery()
	{
		// Statements whose trimmed text begins with SELECT in any letter case, e.g. "  select 1",
		// are read as result sets; everything else runs through executeUpdate and prints nothing.
		boolean isSelectQuery = query.trim().toUpperCase().startsWith("SELECT");

		try
		{
			Connection conn = DriverManager.getConnection(url, user, password);
			if (isSelectQuery)
			{
				ResultSet result = conn.createStatement().executeQuery(query);

				ResultSetMetaData metaData = result.getMetaData();

				// print column names
				int columnsNumber = metaData.getColumnCount();
				// Output is tab separated: a header row of column labels, then one row per record,
				// each ending with the platform line separator; SQL NULL values print as the text
				// null.
				for (int i=1; i<=columnsNumber; i++)
				{
					System.out.print(metaData.getColumnLabel(i));
					System.out.print(i != columnsNumber ? "\t" : System.getProperty("line.separator"));
				}

				// print values
				while (result.next())
				{
					for (int i=1; i<=columnsNumber; i++)
					{
						System.out.print(result.getString(i));
						System.out.print(i != columnsNumber ? "\t" : System.getProperty("line.separator"));
					}
				}
			}
			else
			{
				conn.createStatement().executeUpdate(query);
			}
		}
		catch(SQLException e)
		{
			// Any SQLException, from connecting or from executing, prints the failed query and its
			// stack trace and exits with 1.
			System.err.println("Failed query: " + query);
			DataUtils.printStackTrace(e, System.err);
			System.exit(1);
		}
	}

	public static void main(String[] args)
	{
		new SqlTool(args);
	}
}
