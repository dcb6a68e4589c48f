/*
 * Scenario action that runs an administrative command on processes through the app admin component
 * operators. Process and command come from the parameters, falling back to the values set by the
 * setters. With "addFinally" true, the same process and command are also registered to run again
 * as a finally action. A "*" or template process is dispatched through the ELTServices operator, a
 * comma list runs on each target in turn, and a single process stores its output as
 * COMMAND_OUTPUT. An optional pause follows a successful run.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;
import com.zalrizo.util.test.scenario.ScenarioActionValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExecuteCommandScenarioAction implements IScenarioAction {

	private String process = null;
	private String command = null;
	private long sleepAfter = 0;

	public void setProcess(String process) {
		this.process = process;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setSleepAfter(long sleepAfter) {
		this.sleepAfter = sleepAfter;
	}

	@Override
	public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
			throws ScenarioActionException, InvalidActionParameterException {
		// Parameters override the configured defaults; both values must resolve to non-null or
		// InvalidActionParameterException names the missing one.
		String process = parameters.getStringValue("process", this.process);
		String command = parameters.getStringValue("command", this.command);
		if (process == null) {
			throw new InvalidActionParameterException("process");
		}
		if (command == null) {
			throw new InvalidActionParameterException("command");
		}
		// This same instance is registered with a fresh map holding only the resolved process and
		// command. Because "addFinally" is absent from that map, the repeated run does not
		// register itself again.
		if (parameters.getBooleanValue("addFinally", false)) {
			Map<String, Object> map = new HashMap<>();
			map.put("process", process);
			map.put("command", command);
			context.addFinallyAction(this, new ScenarioActionParameters(map), new ScenarioActionValues(Collections.emptyMap()));
		}
		try {
			// Example: process "*" with command "status" sends "aa callAll status" to ELTServices.
			if (process.equals("*")) {
				runCommandOn("ELTServices", "aa callAll " + command);
			} else if (UtilityFunctions.isTemplateString(process)) {
				runCommandOn("ELTServices", "aa call " + process + " " + command);
			} else if (process.contains(",")) {
				// Example: "a,b" runs the command on a, then on b. The outputs are discarded here
				// and in both ELTServices branches, so COMMAND_OUTPUT is only set for a single
				// named process. A failure on one target stops the remaining ones.
				String[] processes = process.split(",");
				for (String target : processes) {
					runCommandOn(target, command);
				}
			} else {
				String commandOutput = runCommandOn(process, command);
				context.setValue("COMMAND_OUTPUT", commandOutput);
			}
		} catch (CannotConnectException | OperatorNotFoundException ccee) {
			throw new ScenarioActionException(ccee);
		}
		try {
			// The pause is in milliseconds, as Thread.sleep takes, and is skipped for zero or
			// negative values.
			if (sleepAfter > 0) {
				Thread.sleep(sleepAfter);
			}
		} catch (InterruptedException e) {
			throw new ScenarioActionException(e);
		}
	}

	/**
	 * Each call fetches the app admin and operator anew and sends the command with the global user
	 * ticket, returning the operator's textual output.
	 */
	private static String runCommandOn(String target, String command) throws CannotConnectException, OperatorNotFoundException {
		IAppAdmin appAdmin = GlobalSystem.getAppAdmin();
		return appAdmin.getComponentOperator(target).executeCommand(GlobalSystem.getUserTicket(), command);
	}

}
