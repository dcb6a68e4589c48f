/*
 * Builds a dependency map report from app-admin ready states. queryInitialData loads the ready
 * states once and emits one placeholder row per pair of operator and dependency, or an
 * "Independent components" row when an operator has none. It then replays every registered
 * operator. A registration overwrites matching rows with the operator's handle, type, name, host
 * and user; an unregistration writes the placeholder, with "Unavailable" in the name column, back
 * over them. Rows are found by a key made by joining two strings, and operatorsByType, keyed by
 * handle, keeps registered data for unregistration.
 */
package com.zalrizo.appadmin.report;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.appadmin.ComponentReadyState;
import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DependencyMapReport extends AbstractAppAdminReport {

	private static RPTRecordContext recordContext = null;
	private static IRPTEventContext eventContext;

	/**
	 * Seven columns, in the index order used by both record builders; built on first use and
	 * shared by every instance.
	 */
	private static RPTRecordContext getRecordContext() {
		if (recordContext == null) {
			Object[] fieldIDs = { FieldIdentifiers.FIELD_ID_DEPENDENT_COMPONENT_OPERATOR_TYPE,
					FieldIdentifiers.FIELD_ID_DEPENDING_COMPONENT_OPERATOR_TYPE,
					FieldIdentifiers.FIELD_ID_COMPONENT_OPERATOR_HANDLE,
					FieldIdentifiers.FIELD_ID_COMPONENT_OPERATOR_TYPE,
					FieldIdentifiers.FIELD_ID_COMPONENT_OPERATOR_NAME,
					FieldIdentifiers.FIELD_ID_HOST_NAME, FieldIdentifiers.FIELD_ID_USER_NAME };
			recordContext = new RPTRecordContext(fieldIDs, 3);
		}
		return recordContext;
	}

	private static IRPTEventContext getSharedEventContext(){
		if (eventContext == null){
			eventContext = new RPTRecordEventContext(getRecordContext());
		}
		return eventContext;
	}

	/**
	 * The base constructor has already subscribed; the initial load then fills readyStates and
	 * sends the starting rows.
	 */
	public DependencyMapReport(IAppAdmin admin,IRPTReport report, boolean entryWindows) {
		super(admin,report);
		queryInitialData();
	}

	/**
	 * The value of fields which are not known for an unavailable operator.
	 */
	private final String emptyValue = "";
	private final String unavailableState = "Unavailable";
	/**
	 * The label used to signify a component operator is independent of other component operators.
	 */
	private final String independentLabel = "Independent components";

	/**
	 * The current ready states, whether available or unavailable.
	 */
	private ComponentReadyState[] readyStates;

	/**
	 * Registered operator data keyed by handle, filled by fireOperatorRegistered and read by
	 * fireOperatorUnregistered.
	 */
	private HashMap operatorsByType = new HashMap();

	public IRPTEventContext getEventContext() {
		return getSharedEventContext();
	}

	public void queryInitialData(){
		try {
			// readyStates must be set before the operators are replayed below, since
			// fireOperatorRegistered scans it; it is loaded only here.
			readyStates = getAppAdmin().getComponentReadyStateList();

			for(int i=0;i<readyStates.length;i++ ) {
				String componentOperatorName = readyStates[i].getHandle();
				List deps = readyStates[i].getDependencies();

				// If we have no dependencies, the record is a special one indicating
				// this component operator has no dependencies.
				if (deps.isEmpty()) {
					// For operator "A" with no dependencies the row key is "Independent
					// components" + "A", with "Independent components" in column 0 and "A" in
					// columns 1 and 2.
					IRPTRecord record = createDependencyRecord(componentOperatorName, independentLabel, componentOperatorName);
					RPTRecordEvent event = new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_INSERTED, record, false);
					processEvent(event);
				} else {

					for (Iterator it = deps.iterator(); it.hasNext();) {
						String dependency = (String)it.next();
						// For operator "A" depending on "B" the key is "AB", column 0 is "A" and
						// columns 1 and 2 are "B".
						IRPTRecord record = createDependencyRecord(dependency, componentOperatorName, dependency);
						RPTRecordEvent event = new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_INSERTED, record, false);
						processEvent(event);
					}
				}
			}
			ComponentOperatorData[] operators = getAppAdmin().getComponentOperatorDataList();
			for (int i = 0; i < operators.length;i++){
				fireOperatorRegistered(operators[i]);
			}
		} catch (Exception e) {
			// Any failure, even partway through, is logged at debug level and leaves the remaining
			// rows unsent.
			GlobalSystem.getLogFacility().debug().write("Exception in event handler",e);
		}
	}

	@Override
	public void fireOperatorUnregistered(String handle) {

		// First of all, mark the independent record of this operator as unavailable
		ComponentOperatorData data = (ComponentOperatorData) operatorsByType.get(handle);
		// Rows for this handle are rewritten as placeholders: the independent row when it has no
		// dependencies, and below, one row per ready state that lists the handle.
		List deps = data.getDependencies();
		if (deps.isEmpty()) {
			IRPTRecord record = createDependencyRecord(handle, independentLabel, handle);
			RPTRecordEvent event = new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_CHANGED, record, false);
			processEvent(event);
		}

		for(int i=0;i<readyStates.length;i++) {
			if (readyStates[i].getDependencies().indexOf(handle) != -1){
				IRPTRecord record = createDependencyRecord(handle, readyStates[i].getHandle(), handle);
				RPTRecordEvent event = new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_CHANGED, record, false);
				processEvent(event);
			}
		}
	}


	@SuppressWarnings({ "PMD" })
	public void fireOperatorRegistered(ComponentOperatorData operatorData) {
		// The local named handle holds the operator type; rows are matched by finding that type in
		// each ready state's dependency list.
		String handle = operatorData.getType();
		operatorsByType.put(operatorData.getHandle(), operatorData);

		List deps = operatorData.getDependencies();
		// If an independent operator, create a special record to show it.
		if (deps.isEmpty()) {
			IRPTRecord record = createOperatorRecord(operatorData, independentLabel, handle);
			RPTRecordEvent event = new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_CHANGED, record, false);
			processEvent(event);
		}

		// Update existing dependency records for this operator
		for(int i=0; i<readyStates.length; i++){
			if (readyStates[i].getDependencies().indexOf(handle) != -1){
				// With ready state "A" listing type "B", the key is "AB", the same key the
				// placeholder row got, so the CHANGED event replaces it with this operator's
				// details.
				IRPTRecord record = createOperatorRecord(operatorData, readyStates[i].getHandle(), handle);
				RPTRecordEvent event = new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_CHANGED, record, false);
				processEvent(event);
			}
		}
	}

	private IRPTRecord createOperatorRecord(ComponentOperatorData data, final String componentOperatorName, final String dependencyInfo){
		// The primary key value for the record is the dependent component name/dependent info pair.
		String keyValue = componentOperatorName + dependencyInfo;
		RPTDefaultRecord record = new RPTDefaultRecord(keyValue, getRecordContext());
		// Column 0 holds the key's first part and column 1 its second; columns 2 to 6 come from
		// the operator data.
		record.setStringFieldValueAt(componentOperatorName, 0);
		record.setStringFieldValueAt(dependencyInfo, 1);
		record.setStringFieldValueAt(data.getHandle(), 2);
		record.setStringFieldValueAt(data.getType(), 3);
		record.setStringFieldValueAt(data.getName(), 4);
		record.setStringFieldValueAt(data.getHostName(), 5);
		record.setStringFieldValueAt(data.getUserId(), 6);
		return record;
	}
	
	private IRPTRecord createDependencyRecord(String componentOperatorName, final String dependentType, final String dependentName){
		// Placeholder row: the state text goes into column 4, the name column, and the other
		// detail columns are empty.
		String operatorState = unavailableState;
		String keyValue = dependentType + dependentName;
		RPTDefaultRecord record = new RPTDefaultRecord(keyValue, getRecordContext());
		record.setStringFieldValueAt(dependentType, 0);
		record.setStringFieldValueAt(dependentName, 1);
		record.setStringFieldValueAt(componentOperatorName, 2);
		record.setStringFieldValueAt(emptyValue, 3);
		record.setStringFieldValueAt(operatorState, 4);
		record.setStringFieldValueAt(emptyValue, 5);
		record.setStringFieldValueAt(emptyValue, 6);
		return record;
	}
}
