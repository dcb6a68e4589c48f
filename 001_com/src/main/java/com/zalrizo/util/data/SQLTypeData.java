package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.util.HashMap;

/**
 * Class maps value types of persistable fields to SQL types
 * and keeps this information for further use by caller.
 */
public abstract class SQLTypeData
{
	/**
	 * Precision is stored only for types whose precision is non-zero, so a missing entry reads
	 * back as 0.
	 */
	private ObjectToIntHashMap<Object> precisions;
	private ObjectToIntHashMap<Object> sqlTypes;
	private HashMap<Object, String> typeNames;

	private SQLdb db;

	public SQLTypeData(SQLdb db)
	{
		this.db = db;

		precisions = new ObjectToIntHashMap<Object>();
		sqlTypes = new ObjectToIntHashMap<Object>();
		typeNames = new HashMap<Object, String>();
	}

	/**
	 * Resolves the value type and size to an SQL type name through the subclass mapping, then
	 * records it like a named type.
	 */
	public void addTypeData(Object field, int type, int size)
	{
		addTypeData(field, mapValueTypeToSql(db, type, size));
	}
	
	/**
	 * Records name, normalized type and precision under the same key; a second call for the same
	 * field overwrites all three.
	 */
	public void addTypeData(Object field, String sqlType)
	{
		typeNames.put(field, sqlType);
		sqlTypes.put(field, db.getNormalizedSqlType(sqlType));

		int precision = SQL.getTypePrecision(sqlType);
		if (precision != 0)
		{
			precisions.put(field, precision);
		}
	}
	
	protected abstract String mapValueTypeToSql(SQLdb db, int valueType, int size);

	public int getType(Object field)
	{
		int type = sqlTypes.get(field);
		// Integer.MIN_VALUE is what the map returns for an unknown field; it is logged and still
		// returned to the caller.
		if (type == Integer.MIN_VALUE)
		{
			GlobalSystem.getLogFacility().error().write("Requested SQL type for non-persistable field \"" + field + "\"");
		}
		return type;
	}

	/**
	 * Returns precision for the passed field.
	 * @param field
	 * @return precision of the field's SQL type, or 0 if no precision is known for the field.
	 */
	public int getPrecision(Object field)
	{
		int precision = precisions.get(field);
		// A field without a stored precision reads as Integer.MIN_VALUE, which is turned into 0
		// here.
		if (precision == Integer.MIN_VALUE)
		{
			precision = 0;
		}

		return precision;
	}

	/**
	 * Returns SQL type name for the passed field.
	 * @param field
	 * @return SQL type name for the passed field.
	 */
	public String getTypeName(Object field)
	{
		return typeNames.get(field);
	}
}
