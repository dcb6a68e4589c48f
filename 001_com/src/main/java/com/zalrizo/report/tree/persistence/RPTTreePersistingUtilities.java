/*
 * Column names shared by the level tables and the tree reader, with NODE_ID doubling as the
 * primary key, and helpers that convert field ids with SQL.adjustName and look up a database by
 * alias through Database.getFailoverDB.
 */
package com.zalrizo.report.tree.persistence;

import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLdb;

public class RPTTreePersistingUtilities
{
	public final static String PARENT_ID_FIELD_NAME = "PARENT_ID";
	public final static String GROUP_VALUE_FIELD_NAME = "GROUP_VALUE";
	public final static String NODE_ID_FIELD_NAME = "NODE_ID";
	public final static String RECORD_ID_FIELD_NAME = "RECORD_ID";
	public final static String RECORD_INDEX_FIELD_NAME = "RECORD_INDEX";
	public static final String PRIMARY_KEY = NODE_ID_FIELD_NAME;

	public static String convertFieldIdIntoDBFieldId(Object fieldId)
	{
		return SQL.adjustName(fieldId.toString());
	}
	
	protected static SQLdb getDbForAlias(String dbTableAlias)
	{
		return Database.getFailoverDB(dbTableAlias);
	}
}
