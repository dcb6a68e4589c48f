/*
 * Defines the records table named by the spec: one column per record field to persist plus
 * NODE_ID, RECORD_ID and RECORD_INDEX, with NODE_ID and the NODE_ID/RECORD_INDEX pair handed to
 * the base initializer.
 */
package com.zalrizo.report.tree.persistence.records;

import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.SQLdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RPTNodeRecordsSQLTable extends RPTBasicSQLTable {
	public RPTNodeRecordsSQLTable(SQLdb db, RPTTreeWithRecordsPersistingElementSpec spec) throws SQLException {
		super(db, spec.getRecordsTableName());

		List<String> dbFieldNames = getDBFieldNames(spec);
		initialize((IFieldsMetaData) null, dbFieldNames.toArray(new String[dbFieldNames.size()]),
						"NODE_ID",
						new String[] {
								"NODE_ID",
								"RECORD_INDEX"
						});
	}

	protected static List<String> getDBFieldNames(RPTTreeWithRecordsPersistingElementSpec spec) throws SQLException {
	    String[] fieldNames = spec.getRecordFieldsToPersist();
		// Capacity leaves room for the three fixed columns; spec fields [A, B] give [A, B,
		// NODE_ID, RECORD_ID, RECORD_INDEX].
		List<String> dbFieldNames = new ArrayList<String>(fieldNames.length + 3);
		UtilityFunctions.addAll(dbFieldNames, fieldNames);
		dbFieldNames.add("NODE_ID");
		dbFieldNames.add("RECORD_ID");
		dbFieldNames.add("RECORD_INDEX");
		return dbFieldNames;
	}
}
