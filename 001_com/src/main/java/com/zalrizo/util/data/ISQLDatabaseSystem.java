package com.zalrizo.util.data;

/**
 * Provides a system for creating SQL databases.
 * 
 */
public interface ISQLDatabaseSystem
{
	/**
	 * Creates a new instance of {@link com.zalrizo.util.data.SQLdb} with the given database aliase if it does
	 * not already exist. Or just returns appropriate existent {@link com.zalrizo.util.data.SQLdb} object.
	 * @param dbAlias Aliase of the database.
	 * @return {@link com.zalrizo.util.data.SQLdb} database object.
	 */
	SQLdb getDatabase(String dbAlias);
}
