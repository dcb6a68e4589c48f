/*
 * Prepared-statement query whose parameters come from three value arrays: numeric, nanosecond and
 * string. Each has a parallel array of SQL types, and strings also have one of precisions.
 * fillParameters binds them in that fixed order when the inherited execute runs.
 */
package com.zalrizo.report.persistence.query;

import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.util.data.SQLdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * An abstract prepared-statement based query
 */
public abstract class RPTReportPersistingAbstractPreparedQuery extends RPTReportPersistingPreparedQuery {
	protected RPTBasicSQLTable table_;
	protected double[] numericFieldValues_;
	protected long[] nanosFieldValues_;
	protected String[] stringFieldValues_;
	protected int[] stringSqlTypes_;
	protected int[] numericSqlTypes_;
	protected int[] nanosSqlTypes_;
	protected int[] stringSqlPrecisions_;

	/**
	 * Leaves all value and type arrays null, so setFieldValues and setFieldTypes must both be
	 * called before execute or getFieldsCount.
	 */
	protected RPTReportPersistingAbstractPreparedQuery(RPTBasicSQLTable _table, PreparedStatement statement) {
		super(statement);
		this.table_ = _table;
	}

	protected RPTReportPersistingAbstractPreparedQuery(
			RPTBasicSQLTable			_table, 
			PreparedStatement			pstmt, 
			int[]						numericSqlTypes, 
			int[]						nanosSqlTypes,
			int[]						stringSqlTypes, 
			int[]						stringSqlPrecisions, 
			double[]					numericFieldValues,
			long[]						nanosFieldValues, 
			String[]					stringFieldValues) 
	{
		this(_table, pstmt);
		
		setFieldValues(numericFieldValues, nanosFieldValues, stringFieldValues);
		setFieldTypes(numericSqlTypes, nanosSqlTypes, stringSqlTypes, stringSqlPrecisions);
	}

	/**
	 * The arrays are stored by reference, not copied, so later changes by the caller show up at
	 * the next execute; the getters return these same arrays.
	 */
	public void setFieldValues(double [] numericFieldValues, long[] nanosFieldValues, String [] stringFieldValues) {
		this.numericFieldValues_	= numericFieldValues;
		this.nanosFieldValues_	= nanosFieldValues;
		this.stringFieldValues_	= stringFieldValues;
	}

	public void setFieldTypes(int[] numericSqlTypes, int[] nanosSqlTypes, int[] stringSqlTypes, int[] stringSqlPrecisions) {
		this.numericSqlTypes_	= numericSqlTypes;
		this.nanosSqlTypes_		= nanosSqlTypes;
		this.stringSqlTypes_		= stringSqlTypes;
		this.stringSqlPrecisions_ = stringSqlPrecisions;
	}

	public double[] getNumericFieldValues() {
		return numericFieldValues_;
	}

	public long[] getNanosFieldValues() {
		return nanosFieldValues_;
	}

	public String[] getStringFieldValues() {
		return stringFieldValues_;
	}

	public int getFieldsCount() {
		return numericFieldValues_.length + 
			   nanosFieldValues_.length + 
			   stringFieldValues_.length;
	}

	protected void fillParameters(PreparedStatement stmt) throws SQLException {
		// JDBC parameter indices start at 1. Example: two numerics, one nanos value and three
		// strings bind the numerics at 1 and 2, the nanos value at 3 and the strings at 4 to 6, so
		// the statement's placeholders must follow this order.
		int index = 1;

		for (int i = 0; i < numericFieldValues_.length; i++)
			SQLdb.fillPreparedStatementSlot(stmt, index++, numericFieldValues_[i], numericSqlTypes_[i]);
			
		for (int i = 0; i < nanosFieldValues_.length; i++)
			SQLdb.fillPreparedStatementSlot(stmt, index++, nanosFieldValues_[i], nanosSqlTypes_[i]);
			
		// Each type array, and the precision array for strings, must be at least as long as its
		// value array, or the lookup goes out of bounds.
		for (int i = 0; i < stringFieldValues_.length; i++)
			SQLdb.fillPreparedStatementSlot(stmt, index++, stringFieldValues_[i], stringSqlTypes_[i], stringSqlPrecisions_[i]);
	}
}
