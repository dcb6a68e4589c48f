package com.zalrizo.util.test.scenario.action;

import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Inspects the record names subscribed with the record facility.
 * 
 * Parameters:
 * <ul>
 * <li><b>process</b>(mandatory): process name, e.g. <i>appS2DRF</i></li>
 * <li><b>facility</b>(mandatory): key path of the record facility; e.g. <i>ppt::precomputeTriggersRF</i></li>
 * <li><b>recordName</b>(mandatory): record name; e.g. <i>transactionState</i></li>
 * <li><b>subscribed</b>(optional, default: true): true if the record is expected to be subscribed, false otherwise</li>
 * </ul>
 */
public class CheckRecordFacilitySubscribedNameScenarioAction implements IScenarioAction {

	@Override
	public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
			throws ScenarioActionException, InvalidActionParameterException {
		String process = parameters.getStringValue("process");
		String facility = parameters.getStringValue("facility");
		String recordName = parameters.getStringValue("recordName");
		boolean subscribed = parameters.getBooleanValue("subscribed", true);
		IAppAdmin appAdmin = GlobalSystem.getAppAdmin();
		boolean subscribedOnFacility;
		try {
			// The admin command prints the names; the check passes when the trimmed output ends
			// with "[recordName]".
			subscribedOnFacility = appAdmin. //
					getComponentOperator(process).executeCommand(GlobalSystem.getUserTicket(), "rdf grn " + facility + " " + recordName).trim() //
					.endsWith("[" + recordName + "]");
		} catch (Exception e) {
			throw new ScenarioActionException(e);
		}
		// Fails when the actual subscription state differs from the expected flag, in either
		// direction.
		if (subscribed) {
			if (!subscribedOnFacility) {
				throw new ScenarioActionException("Record " + recordName + " is not found among subscribed record names");
			}
		} else if (subscribedOnFacility) {
			throw new ScenarioActionException("Record " + recordName + " is found among subscribed record names");
		}
	}

}
