package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Map;

public class SQLDbSystem
implements ISQLDatabaseSystem
{
	/**
	 * set of databases in system
	 */
	private Map<String, SQLdb> databases = new HashMap<String, SQLdb>(3, 1.f);
	
	/**
	 * Creates new instance {@link SQLdb} or returns the already opened one.
	 * @param dbAlias - database alias, adjusted by {@link DataUtils#adjustAlias(String)}.
	 * @return instance of database object with specified database aliase.
	 * 		 <code>null</code> if database cannot be created with specified aliase. 
	 */
	@Override
	public synchronized SQLdb getDatabase(String dbAlias)
	{
		String dbName = DataUtils.adjustAlias(dbAlias);
		SQLdb database = databases.get(dbName);
		if (null == database)
		{
			try
			{
				database = new SQLdb(dbName);
				// A database is cached only after its first connection works; a failure throws
				// here, so the next call tries again. IllegalArgumentException gives a null
				// result; other exceptions are passed to the caller.
				database.getConnection();    // To trigger exception immediately
				databases.put(dbName, database);
			}
			catch (IllegalArgumentException e)
			{
				GlobalSystem.getLogFacility().error().write(0, e.getMessage());
				database = null;
			}
		}
		
		return database;
	}
}
