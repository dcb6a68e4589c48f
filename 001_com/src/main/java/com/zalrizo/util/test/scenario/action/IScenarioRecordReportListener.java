package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Listener of report events, used to check
 * if some condition on reports events are respected
 */
public interface IScenarioRecordReportListener {

	/**
	 * @param numberOfRecordsToAdd minimum number of records to wait
	 * @param timeout before wait return
	 * @return null if timeout occurred or a list of records added in other cases
	 * @throws ScenarioActionException
	 * @throws InterruptedException
	 * @throws IllegalStateException
	 */
	Object[] waitForAddedRecords(int numberOfRecordsToAdd, long timeout) throws ScenarioActionException, InterruptedException, IllegalStateException;

	/**
	 * @param numberOfRecordsToAdd
	 * @param fieldsContainer
	 * @param condition
	 * @param timeout
	 * @return null if timeout occurred
	 * @throws ScenarioActionException
	 * @throws InterruptedException
	 * @throws IllegalStateException
	 */
	IRPTRecord[] waitForAddedRecords(int numberOfRecordsToAdd, FieldsContainer fieldsContainer, BoolExpr condition, long timeout) throws ScenarioActionException, InterruptedException, IllegalStateException;

	/**
	 * Wait for a specific record to be reported
	 * @param deprecated no more used
	 * @param fieldsContainer record to totally check if matched added
	 * @param condition alternative condition to be checked if matched added
	 * @param timeout before return
	 * @return the record found, null if timeout
	 * @throws ScenarioActionException
	 * @throws InterruptedException
	 * @deprecated use the variant with a count parameter
	 */
	@Deprecated
	default IRPTRecord waitForRecord(Object deprecated, FieldsContainer fieldsContainer, BoolExpr condition, long timeout)
			throws ScenarioActionException, InterruptedException { return waitForRecord(deprecated, fieldsContainer, condition, Integer.MAX_VALUE, timeout); }
	/**
	 * Integer.MAX_VALUE is what the deprecated overload passes as the count.
	 */
	IRPTRecord waitForRecord(Object deprecated, FieldsContainer fieldsContainer, BoolExpr condition, int count, long timeout) throws ScenarioActionException, InterruptedException;
	
	/**
	 * Wait for a specific record to be added
	 * @param fieldsContainer record to totally check if added
	 * @param condition alternative condition to be checked if added
	 * @param timeout before return
	 * @return the record found, null if timeout
	 * @throws ScenarioActionException
	 * @throws InterruptedException
	 */
	IRPTRecord waitForAddedRecord(FieldsContainer fieldsContainer, BoolExpr condition, long timeout) throws ScenarioActionException, InterruptedException;

	/**
	 * Notify the listener that the state is reached
	 */
	void waitForState();

}
