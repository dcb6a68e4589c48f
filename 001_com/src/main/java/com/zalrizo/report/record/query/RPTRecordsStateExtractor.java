/*
 * Produces the initial state for a records query by walking the records of the holder exposed by
 * the helper. It keeps those for which the query's expression evaluates to true, stops once the
 * limit is reached, and hands the matches to the listener as state events.
 */
package com.zalrizo.report.record.query;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordHolder;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.ArrayList;

public class RPTRecordsStateExtractor implements IRPTStateExtractor {
	private RPTRecordsStateQuery 				query;
	private RPTRecordFieldValueFiller			valueFiller;

	public RPTRecordsStateExtractor(RPTRecordsStateQuery query_) {
		if (query_ == null) {
			throw new IllegalArgumentException("Query cannot be null");
		}
		query = query_;
		valueFiller = new RPTRecordFieldValueFiller();
	}

	public void extractState(IRPTEventListener listener,
			IRPTStateExtractorHelper helper) {
		// The helper's event source must be a record holder; any other type fails with
		// ClassCastException.
		IRPTRecordHolder recordHolder = (IRPTRecordHolder)helper.getEventSource();
		ArrayList<RPTRecordEvent>	events = new ArrayList<RPTRecordEvent>(); 
		// A limit of 0 or less means no limit. For example, a limit of 3 stops the walk right
		// after the third matching record.
		int maxRecords = query.getRecordsLimit();

		for (IRPTRecord record : recordHolder) {
			if (isConditionSatisfied(record, query.getExpression())) {
				events.add(new RPTRecordEvent(recordHolder, RPTRecordEvent.EVENT_RECORD_CHANGED, record, true));
				// Tells the query about each accepted record, so its event filter, once created,
				// treats the record as already satisfied.
				onRecordAcceptedForState(record);
				if ((maxRecords > 0) && (events.size() >= maxRecords)) {
					break;
				}
			}
		}

		RPTStateEvent[] stateEvents = RPTUtilityFunctions.convertEventsToStateEvents(
				recordHolder, query, events, true);
		for (RPTStateEvent event : stateEvents) {
			listener.processEvent(event);
		}
	}

	protected void onRecordAcceptedForState(IRPTRecord record) {
		query.onRecordAcceptedForState(record);
	}

	/**
	 * An evaluation error is logged and counts as not satisfied. The shared filler is cleared
	 * afterwards so it does not keep the record, which also means one extractor cannot evaluate on
	 * several threads at once.
	 */
	protected boolean isConditionSatisfied(IRPTRecord record, BoolExpr expression) {
		valueFiller.setRecord(record);
		try {
			return expression.evaluate(valueFiller);
		}
		catch (ExprException exception) {
			GlobalSystem.getLogFacility().error().write("Record " + valueFiller + " cannot be filtered:");
			GlobalSystem.getLogFacility().error().write(exception);
		}
		finally {
			valueFiller.setRecord(null);
		}
		return false;
	}

}
