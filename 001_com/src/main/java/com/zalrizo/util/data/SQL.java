package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Basic SQL operation constants, standard symbols like question mark
 * and quote characters.
 * Defines lengths of different SQL entities. 
 * 
 */
public class SQL
{
	/**
	 * Name of the system property that is used to define logging parameters.
	 */
	public static final String CFG_LOG = "log";

	/**
	 * NULL value representation
	 */
	public static final String NULL = "NULL";

	/**
	 * Equal.
	 */
	public static final String OP_EQ = " = ";

	/**
	 * Not equal.
	 */
	public static final String OP_NE = " <> ";

	/**
	 * Less than
	 */
	public static final String OP_LT = " < ";

	/**
	 * Less or equal
	 */
	public static final String OP_LE = " <= ";

	/**
	 * Greater than
	 */
	public static final String OP_GT = " > ";

	/**
	 * Greater or equal
	 */
	public static final String OP_GE = " >= ";

	/**
	 * Between
	 */
	public static final String OP_BETWEEN = " BETWEEN ";

	/**
	 * Logical AND
	 */
	public static final String OP_AND = " AND ";

	/**
	 * Logical OR
	 */
	public static final String OP_OR = " OR ";

	/**
	 * Logical NOT
	 */
	public static final String OP_NOT = " NOT ";

	/**
	 * IN list
	 */
	public static final String OP_IN = " IN ";

	/**
	 * NOT IN list
	 */
	public static final String OP_NOT_IN = " NOT IN ";

	/**
	 * IS NULL
	 */
	public static final String OP_IS_NULL = " IS NULL";

	/**
	 * IS NOT NULL
	 */
	public static final String OP_IS_NOT_NULL = " IS NOT NULL";

	/**
	 * Reserved words that require quotes
	 */
	public static final String[] RESERVED_WORDS = {"TIMESTAMP", "CURRENCY", "TEXT", "HLevel", "Message", "Comment", "UPDATE"};

	/**
	 * Question mark for prepared statements
	 */
	public static final String QUESTION_MARK = "?";

	// This parameter is static because it's used in static context (like in isSpecialName() method)
	public static final String CFG_DB_QUOTE_CHARACTER_NAME = "quoteCharacter";
	private static final String QUOTE_CHARACTER_DEFAULT = "\"";

	public static final String DB_QUOTE_CHARACTER;

	public static final String CFG_MAX_FIELD_NAME_LENGTH  = "maxFieldNameLength";
	public static final String CFG_MAX_TABLE_NAME_LENGTH = "maxTableNameLength";
	
	public static final String CFG_MAX_SQL_IDENTIFIER_LENGTH = "maxSqlIdentifierLength";
	public static final int MAX_SQL_IDENTIFIER_LENGTH_DEFALUT = 28;
	public static int MAX_SQL_IDENTIFIER_LENGTH;

	public static int MAX_FIELD_NAME_LENGTH;
	public static int MAX_TABLE_NAME_LENGTH;

    /**
     * Oracle expression for an empty CLOB.
     */
    public static final String ORACLE_EMPTY_CLOB = "empty_clob()";

    /**
     * Value of the type size if it is undefined.
     */
    public static final int UNDEFINED_TYPE_SIZE = 0;

    /**
     * Default size of VARCHAR type.
     */
    public static final int DEFAULT_VARCHAR_SIZE = 128;

    static
	{
		Integer sqlIdentifierMaxLength = null;
		{
			String property = System.getProperty(CFG_MAX_SQL_IDENTIFIER_LENGTH);
			if (property != null)
			{
				try
				{
					// A value that does not parse is logged and the default of 28 is used instead.
					sqlIdentifierMaxLength = new Integer(property);
				}
				catch  (NumberFormatException e)
				{
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		}
		if (sqlIdentifierMaxLength == null)
		{
			MAX_SQL_IDENTIFIER_LENGTH = MAX_SQL_IDENTIFIER_LENGTH_DEFALUT;

			GlobalSystem.getLogFacility().warning().write(
					"Default maximum sql identifier length assumed - " + MAX_SQL_IDENTIFIER_LENGTH);
		}
		else
		{
			MAX_SQL_IDENTIFIER_LENGTH = sqlIdentifierMaxLength;
		}

		Integer maxFieldNameLength = null;
		String fieldNameProperty = System.getProperty(CFG_MAX_FIELD_NAME_LENGTH);
		if (fieldNameProperty != null)
		{
			GlobalSystem.getLogFacility().warning().write(
					"System property \"" + CFG_MAX_FIELD_NAME_LENGTH + "\" is deprecated. "
					+ "\"" + CFG_MAX_SQL_IDENTIFIER_LENGTH + "\" should be used instead."
					);
			try
			{
				maxFieldNameLength = new Integer(fieldNameProperty);
			}
			catch  (NumberFormatException e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
		if (maxFieldNameLength == null)
		{
			// The deprecated properties fall back to the general identifier limit, so this must
			// run after MAX_SQL_IDENTIFIER_LENGTH is set.
			MAX_FIELD_NAME_LENGTH = MAX_SQL_IDENTIFIER_LENGTH;

			if (null != fieldNameProperty)
			{
				GlobalSystem.getLogFacility().warning().write(
						"Default maximum field name length assumed - " + MAX_FIELD_NAME_LENGTH);
			}
		}
		else
		{
			MAX_FIELD_NAME_LENGTH = maxFieldNameLength;
		}

		Integer maxTableNameLength = null;
		String tableNameProperty = System.getProperty(CFG_MAX_TABLE_NAME_LENGTH);
		if (tableNameProperty != null)
		{
			GlobalSystem.getLogFacility().warning().write(
					"System property \"" + CFG_MAX_TABLE_NAME_LENGTH + "\" is deprecated. "
					+ "\"" + CFG_MAX_SQL_IDENTIFIER_LENGTH + "\" should be used instead."
					);
			try
			{
				maxTableNameLength = Integer.parseInt(tableNameProperty);
			}
			catch (NumberFormatException e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
		if (maxTableNameLength == null)
		{
			MAX_TABLE_NAME_LENGTH = MAX_SQL_IDENTIFIER_LENGTH;

			if (null != tableNameProperty)
			{
				GlobalSystem.getLogFacility().warning().write(
						"Default maximum table name length assumed - " + MAX_TABLE_NAME_LENGTH);
			}
		}
		else
		{
			MAX_TABLE_NAME_LENGTH = maxTableNameLength;
		}

		// Read last, since checkLength and adjustName depend on it.
		DB_QUOTE_CHARACTER = System.getProperty(CFG_DB_QUOTE_CHARACTER_NAME,QUOTE_CHARACTER_DEFAULT);
	}
	
	/**
	 * Parses precision value from a type which looks like VARCHAR(24).
	 * @param type Type to be parsed.
	 * @return The precision value or 0 if it is not specified. In case of any unexpected characters
	 * in the string (this might happen in case of unknown incoming format) will also return 0.
	 */
	public static int getTypePrecision(String type) {
		int precision = 0;
		
		// For example "DECIMAL(10,2)" gives 10 and "VARCHAR(24)" gives 24. When there is no "("
		// the result is 0. A "(" with no ")" and no "," makes the end index -1, and substring then
		// throws instead of returning 0.
		int leftBracketPosition = type.indexOf("(");
		if (leftBracketPosition >= 0) {
			int rightBracketPosition = type.indexOf(")");
			int commaPosition = type.indexOf(",");
			String precisionStr = type.substring(leftBracketPosition + 1, commaPosition < 0 ? rightBracketPosition : commaPosition).trim();

			try {
				precision = Integer.valueOf(precisionStr);
			} catch (NumberFormatException e) {
				precision = 0;
			}
		}
		
		return precision;
	}

	public static void checkTableName(String tableName)	throws SQLException
	{
		checkLength(tableName, MAX_TABLE_NAME_LENGTH, "Table name");
	}

	public static void checkFieldName(String fieldName)	throws SQLException
	{
		checkLength(fieldName, MAX_FIELD_NAME_LENGTH, "Field name");
	}

	public static void checkIdentifier(String identifier)	throws SQLException
	{
		checkLength(identifier, MAX_SQL_IDENTIFIER_LENGTH, "Identifier");
	}

	private static void checkLength(String identifier, int maxLength, String errorPrefix)	throws SQLException
	{
		int length = identifier.length();
		if (length > maxLength)
		{
			// Checking also whether correct table name length wrapped by quotes
			if ((identifier.startsWith(DB_QUOTE_CHARACTER)) && (identifier.endsWith(DB_QUOTE_CHARACTER)))
			{
				identifier = identifier.substring(DB_QUOTE_CHARACTER.length(), length - DB_QUOTE_CHARACTER.length());
				length -= 2 * DB_QUOTE_CHARACTER.length();
			}
			if (length > maxLength)
			{
				throw new SQLException(
						errorPrefix + " length for \"" + identifier + "\" is too long (" + length + ")"
								+ ", max length is " + maxLength);
			}
		}
	}

	/** Check if the name is special and needs quotes */
	public static boolean isSpecialName(String str)
	{
		for (int i = 0; i < RESERVED_WORDS.length; i++)
		{
			if (str.equalsIgnoreCase(RESERVED_WORDS[i]))
				return true;
		}
		// if name contains any unsupported delimiter
		if (   str.indexOf(' ') >= 0
			|| str.indexOf('&') >= 0
			|| str.indexOf('/') >= 0
			)
		{
		        return true; 
		}

		// Returning true also in case of names starting with digits or underline
		return Character.isDigit(str.charAt(0)) || str.startsWith("_");
	}
	
	
	/**
	 * Surrounds string representing SQL identifier with this DB quotes, if it is 
	 * a {@link #isSpecialName(String) <code>special name</code>}
	 */

	public static String  adjustName(String str)
	{
		// A name already wrapped in quote characters is returned as it is, so quotes are never
		// added twice.
		if ((str.startsWith(DB_QUOTE_CHARACTER)) && (str.endsWith(DB_QUOTE_CHARACTER)))
		{
			// Already contains quotations.
			// Returning it as it was.
			return str;
		}
		else if (isSpecialName(str))
		{
			return DB_QUOTE_CHARACTER + str + DB_QUOTE_CHARACTER;
		}

		return str;
	}
	
	public static String[] adjustNames(String[] names)
	{
		String[] adjustedNames = new String[names.length];
		for ( int i = 0; i< names.length; i++)
		{
			adjustedNames[i] = adjustName(names[i]); 
		}
		
		return adjustedNames;
	}

	/**
	 * Indicates if the type is numeric according to {@link Types}.
	 * @param columnType The type to check include: BIGINT, DECIMAL, DOUBLE, REAL, FLOAT, INTEGER, NUMERIC, SMALLINT, TINYINT, TIMESTAMP, BIT.
	 * @return Whether the type is numeric.
	 */
	public static boolean isNumericType(int columnType) {
		return columnType == Types.BIGINT 
				|| columnType == Types.DECIMAL 
				|| columnType == Types.DOUBLE 
				|| columnType == Types.REAL 
				|| columnType == Types.FLOAT 
				|| columnType == Types.INTEGER
				|| columnType == Types.NUMERIC
				|| columnType == Types.SMALLINT
				|| columnType == Types.TINYINT
				|| columnType == Types.TIMESTAMP
				|| columnType == Types.BIT
				;
	}
}
