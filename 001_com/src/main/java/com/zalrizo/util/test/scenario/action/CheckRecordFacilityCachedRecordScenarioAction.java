package com.zalrizo.util.test.scenario.action;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityListener;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDRecordValueProvider;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Inspects the cached report (state record with all fields) of the record facility.
 * The record is received from the record facility (path and name of proxy) and the fields are inspected for matching with specified values.
 * Fields and correspondent values have to be specified as parameters of the action where names are field names and values are their values that the fields are
 * checked against. String and numeric fields can be checked. Action can have an optional true/false expression (condition) parameter.
 * This condition is evaluated on the basis of report's fields as arguments.
 *
 * Parameters:
 * <ul>
 * <li><b>facility</b>(mandatory): key path of the record facility; e.g. <i>ppt::precomputeTriggersRF</i></li>
 * <li><b>recordName</b>(mandatory): record name; e.g. <i>transactionState</i></li>
 * <li><b>condition</b>(optional, default - null): true/false condition for the desired record</li>
 * <li>other parameters: column name/value pairs to compare values in a record with the reference ones. Column name should be upper case. <i>String
 *   and numeric parameters are allowed.</i></li>
 * </ul>
 */
public class CheckRecordFacilityCachedRecordScenarioAction implements IScenarioAction {

	@Override
	public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
			throws ScenarioActionException, InvalidActionParameterException {
		IRDRecord record = null;
		try {
			String facilityPath = parameters.getStringValue("facility");
			String recordName = parameters.getStringValue("recordName");
			// Any failure, including a null record, is logged with the record, which may be null,
			// and then wrapped.
			record = fetchCachedRecord(facilityPath, recordName);
			BaseFieldsMetaData metaData=RPTUtilityFunctions.createMetaData(record.getRecordContext()); // TODO don't create it every time
			verifyRecordFields(record, values.createFieldsContainer(metaData));
			// Runs after field verification, so a field mismatch is reported before a condition
			// failure.
			checkCondition(record, parameters.getStringValue("condition", null),metaData);
		} catch (Exception e) {
			GlobalSystem.getLogFacility().debug().write("Record facility cached record: " + record);
			throw new ScenarioActionException(e);
		}
	}

	/**
	 * A null condition is always accepted. A malformed expression is turned into a
	 * RuntimeException that carries the parser message.
	 */
	static void checkCondition(IRDRecord record, String condition,IFieldsMetaData md) {
		try {
			if (condition != null && !new BoolExpr(md, condition).evaluate(new RDRecordValueProvider(record))) {
				throw new RuntimeException("Record condition '" + condition + "' is failed for the record [" + record + "]");
			}
		} catch (ExprException ee) {
			throw new RuntimeException("Record condition expression '"+condition+"' is incorrect: "+ee);
		}

	}
	/**
	 * The no-op subscription makes the facility deliver the record into the proxy cache. The 2 s
	 * wait gives it time to arrive before the cache is read. The result may be null if nothing
	 * arrived.
	 */
	private static IRDRecord fetchCachedRecord(String facilityPath, String recordName) throws RDException, InterruptedException {
		IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityPath);
		RDRecordFacilityListener recordFacilityListener = new RDRecordFacilityListener();
		proxy.subscribe(recordFacilityListener, recordName);
		Thread.sleep(2000L); // TODO: this blocks 2 secs especially if RF is not running! Better solution would be good!
		IRDRecord record = proxy.getCachedRecord(recordName);
		// Unsubscribing is skipped if getCachedRecord throws.
		proxy.unsubscribe(recordFacilityListener, recordName);
		return record;
	}

	private static void verifyRecordFields(IRPTRecord record, FieldsContainer fieldsContainer) {
		IRPTRecordContext context = record.getRecordContext();
		for(Iterator<Map.Entry<String,String>> strFields=fieldsContainer.getStringFields();strFields.hasNext();) { // check result for each string field
			Map.Entry<String,String> e=strFields.next();
			// Fields are looked up by name through the record context's field index.
			String value=record.getStringFieldValueAt(context.getFieldIndex(e.getKey()));
			if(!Objects.equals(value, e.getValue())) 
				throw new RuntimeException("Record field value '"+value+"' is not equal to reference value '"+e.getValue()+"' of field "+e.getKey());
		}
		for(Iterator<?> numFields=fieldsContainer.getNumericFields();numFields.hasNext();) { // check result for each numeric field
			ObjectToDoubleHashMap.Entry e=(ObjectToDoubleHashMap.Entry)numFields.next();
			double value=record.getNumericFieldValueAt(context.getFieldIndex((String)e.getKey()));
			// Compares exactly with Double.compare, so no tolerance is applied.
			if(Double.compare(value, e.getValue())!=0) 
				throw new RuntimeException("Record field value '"+value+"' is not equal to reference value '"+e.getValue()+"' of field "+e.getKey());
		}
	}

	/**
	 * Has no behaviour of its own and only exists to hold the subscription open.
	 */
	private static class RDRecordFacilityListener implements IRDRecordFacilityListener {

		@Override
		public void onUpdate(IRDRecord record) {
		}

	}
}
