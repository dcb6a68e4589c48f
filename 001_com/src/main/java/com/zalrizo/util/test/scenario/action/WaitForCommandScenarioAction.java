/*
 * Polls a component's command output until it matches a reference pattern or the timeout expires.
 * Params is filled from the action's attributes, all of them required, with timeout and interval
 * parsed as times. perform looks up the component operator once and then calls check repeatedly.
 * check runs the command with the global user ticket and throws a RuntimeException on a mismatch.
 * When the deadline passes, the last such error is rethrown as ScenarioActionException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.xml.XMLAttributesMapper;

public class WaitForCommandScenarioAction implements IScenarioAction
{
	public static class Params 
	{
		@XMLAttributesMapper.Required
		public String process;
		@XMLAttributesMapper.Required 
		public String command;
		@XMLAttributesMapper.Required
		public String output;
		@XMLAttributesMapper.TimeAttribute @XMLAttributesMapper.Required
		public long timeout;
		@XMLAttributesMapper.TimeAttribute @XMLAttributesMapper.Required
		public long interval;
	}
	
	@Override
	public void perform(IScenarioActionParameters parameters,IScenarioActionValues values,IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException
	{
		Params params = parameters.map(new Params());
		long deadline = System.currentTimeMillis()+params.timeout;
		// The first attempt runs at once; every later attempt sleeps first.
		boolean first = true;
		Exception error = null;
		try
		{
			IComponentOperator operator = GlobalSystem.getAppAdmin().getComponentOperator(params.process);
			
			while(true)
			{
				long waitInterval = deadline-System.currentTimeMillis();
				// The sleep is capped at the time left: an interval of 2000 with 500 ms remaining
				// sleeps only 500 ms, so the final check lands near the deadline.
				waitInterval =Math.min(params.interval, waitInterval);
				if(!first && waitInterval>0)
				{
					try {
						// A failed or interrupted sleep is only logged, and polling continues.
						Thread.sleep(waitInterval);
					} catch(Exception e) {
						GlobalSystem.getLogFacility().error().write(e);
					}
				}
				first = false;
				try {
					check(operator,params);
					// Clearing the error on success stops an earlier mismatch from being thrown
					// after the loop.
					error = null;
					break;
				}
				catch(RuntimeException e) {
					error = e;
					// Only a RuntimeException is retried, and the deadline is checked after each
					// attempt, so at least one check runs. Any other exception from check or from
					// the operator lookup ends the wait through the outer catch.
					if(System.currentTimeMillis()>=deadline) break;
				}
			}
		}
		catch(Exception ex) 
		{
			error = ex;
		}
		if(error!=null) {
			throw new ScenarioActionException(error);
		}
	}

	static void check(IComponentOperator operator,Params params) throws CannotConnectException 
	{
		String result = operator.executeCommand(GlobalSystem.getUserTicket(),params.command);
		// A mismatch throws, so the caller's loop treats it as a failed attempt and retries.
		if(!UtilityFunctions.isStringLike(result,params.output)) {
			throw new RuntimeException("Command output '"+result+"' doesn't match reference pattern '"+params.output+"'");
		}
	}
}
