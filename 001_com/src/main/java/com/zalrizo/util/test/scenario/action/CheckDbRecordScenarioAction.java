package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.UnrecognizedParametersToValues;
import com.zalrizo.util.xml.XMLAttributesMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Scenario action that checks a record in the database. Parameters:
 * <ul>
 * 	<li> <b>table</b>(mandatory): table name to check;
 *  <li> <b>adjustForGlobalNameSpace</b>(optional, default: true): table name is adjusted for global name space;
 *  <li> <b>key</b>(mandatory): key column name;
 *  <li> <b>timeout</b>(optional, in milliseconds): when positive, how long to look for the record; when record is not found during this time an exception is thrown;
 *  <li> <b>metadata</b>(optional): fields meta-data string for FieldsContainer;
 *  <li> other parameters: column name/value pairs to compare in the table. Column name should be upper case;
 * </ul>
 */
public class CheckDbRecordScenarioAction implements IScenarioAction<CheckDbRecordScenarioAction.Params> {
	@UnrecognizedParametersToValues
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_NULL_FIELD")
	public static class Params {
		@XMLAttributesMapper.Required
		public String table; // table to choose data from
		@XMLAttributesMapper.Required
		public String key; // Column that uniquely identifies data row
		public boolean adjustForGlobalNameSpace = true; // adjust table name for global name space?
		@XMLAttributesMapper.TimeAttribute
		public long timeout = -1; // How long to wait for the record to appear before giving up
		public String metadata; // Fields metadata for FieldsContainer
		// all other parameters: column name/value pairs to compare in the table, column name should be upper case
	}

	@Override
	public void perform(Params parameters, IScenarioActionValues values, IScenarioExecutionContext context)
			throws ScenarioActionException, InvalidActionParameterException {
		if (parameters.adjustForGlobalNameSpace) {
			parameters.table = UtilityFunctions.adjustForGlobalNameSpace(parameters.table);
		}
		FieldsContainer fieldsContainer=values.createFieldsContainer(parameters.metadata); // extract all data from values
		String query = "SELECT * FROM "+parameters.table+" WHERE "+parameters.key+" = "
				+ Database.inquote( getFieldValueAsString(parameters.key, fieldsContainer) );
       	// With the default timeout of -1, timEnd is already past, so the record is checked exactly
       	// once.
       	long timEnd = System.currentTimeMillis() + parameters.timeout;
       	boolean firstPass = true;
    	while(true) {
			// Polls at most once a second, and waits less when less time remains. For example,
			// with 300 ms left it sleeps 300 ms.
			long timToWait = Math.min(1000, timEnd - System.currentTimeMillis());
			// The first check runs immediately, with no sleep.
			if (!firstPass && timToWait > 0) {
				try { Thread.sleep(timToWait); } catch (Exception e) { GlobalSystem.getLogFacility().error().write(e); }
			}
			firstPass = false;
			RuntimeException evaluateException = null;
			try {
				check(fieldsContainer, query);
			} catch (RuntimeException e) {
				evaluateException = e;
				// A missing or mismatched record is retried until the deadline. SQL errors are not
				// retried.
				if (timEnd > System.currentTimeMillis()) continue;
			} catch (SQLException e) {
				throw new ScenarioActionException(e);
			}
			if (evaluateException != null) {
				throw new ScenarioActionException(evaluateException);
			}
			return;
		}
	}

	/**
	 * Uses the first row only. Any RuntimeException means the record is missing or differs from
	 * the expected values.
	 */
	static void check(FieldsContainer fieldsContainer, String query) throws SQLException, RuntimeException {
		SQLdb database = Database.getDB("current"); // TODO: different databases?
		try (Statement statement = database.getConnection().createStatement()) {
			try (ResultSet resultSet = database.executeQuery(statement, query)) {
				if( !resultSet.next() ) 
					throw new RuntimeException("Record is not found");
				for(Iterator<Map.Entry<String,String>> strFields=fieldsContainer.getStringFields();strFields.hasNext();) { // check result for each string field
					Map.Entry<String, String> e=strFields.next();
					// Null-tolerant comparison, so a DB NULL matches an expected null value.
					String value=resultSet.getString(e.getKey());
					if(!Objects.equals(value, e.getValue())) 
						throw new RuntimeException("DB field value '"+value+"' is not equal to reference value '"+e.getValue()+"' of column "+e.getKey());
				}
				for(Iterator<?> numFields=fieldsContainer.getNumericFields();numFields.hasNext();) { // check result for each numeric field
					ObjectToDoubleHashMap.Entry e=(ObjectToDoubleHashMap.Entry)numFields.next();
					double value=resultSet.getDouble((String)e.getKey());
					// Double.compare treats NaN as equal to NaN, and 0.0 as different from -0.0.
					if(Double.compare(value, e.getValue())!=0) 
						throw new RuntimeException("DB field value '"+value+"' is not equal to reference value '"+e.getValue()+"' of column "+e.getKey());
				}
			}
		}
	}

	/**
	 * Falls back to the numeric value when the key holds no string. For example, a numeric key 5
	 * becomes "5.0".
	 */
	private static String getFieldValueAsString(String name, FieldsContainer container) {
		String value = container.getStringFieldValue(name);
		return value != null ? value : String.valueOf(container.getNumericFieldValue(name));
	}

}
