/*
 * Breaks out of the scenario with BreakScenarioException when the current time of day falls
 * outside a from–till window written as "HH:mm z". Parsed times land on the epoch day, so they and
 * the clock reduced modulo one day are both milliseconds past midnight UTC. Windows that cross
 * midnight are handled by shifting values forward a day. getCurrentTime is protected so that a
 * subclass can supply the clock.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.test.scenario.BreakScenarioException;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class WorkingTimeScenarioAction implements IScenarioAction
{
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm z");
	
	@Override
	public void perform(IScenarioActionParameters parameters,IScenarioActionValues values,IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException
	{
		String fromStr = parameters.getStringValue("from");
		String tillStr = parameters.getStringValue("till");
		try {
			long from = timeFormat.parse(fromStr).getTime();
			// A zone east of UTC can parse to a negative value: "01:00 +0300" gives -7200000, and
			// adding a day maps it to 22:00 UTC.
			if(from<0) {
				from+=24*3600*1000L;
			}
			long till = timeFormat.parse(tillStr).getTime();
			long currentTime = (getCurrentTime())%(3600*24*1000L);
			// For from 22:00 and till 02:00 UTC, till becomes 26:00, and a current time of 01:00
			// is shifted to 25:00, which falls inside the window.
			if(till<from) {
				till+=24*3600*1000L;
			}
			if(currentTime<from) {
				currentTime+=24*3600*1000L;
			}
			if(currentTime<from || currentTime>till) {
				throw new BreakScenarioException();
			}
		}
		catch(ParseException e) {
			throw new ScenarioActionException(e);
		}
	}

	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
