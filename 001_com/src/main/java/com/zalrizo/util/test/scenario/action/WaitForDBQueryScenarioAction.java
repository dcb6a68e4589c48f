/*
 * Repeatedly runs a SQL query until the first column of its first row equals an expected long, or
 * the timeout passes. The database is the one named by the currentDBalias system property,
 * defaulting to "current". Timing matches the command-waiting action: an immediate first try, then
 * sleeps capped by both the interval and the time remaining. check signals a mismatch or an empty
 * result with a RuntimeException, which is retried. An SQLException is retried only when
 * ignoreDeadlock is set and the database behaviour classifies it as a deadlock.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WaitForDBQueryScenarioAction implements IScenarioAction
{
	@Override
	public void perform(IScenarioActionParameters parameteres,IScenarioActionValues values,IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException
	{
		String query = parameteres.getStringValue("query");
		long timeout = parameteres.getTimeValue("timeout");
		long timeInterval = parameteres.getTimeValue("interval");
		long requiredResult = parameteres.getLongValue("result");
		boolean ignoreDeadlock = parameteres.getBooleanValue("ignoreDeadlock",false);
		Exception error = null;
		long deadline = System.currentTimeMillis()+timeout;
		boolean first = true;
		SQLdb db = Database.getDB(System.getProperty("currentDBalias","current"));
		while(true) 
		{
			long waitInterval = deadline-System.currentTimeMillis();
			waitInterval =Math.min(timeInterval, waitInterval);
			if(!first && waitInterval>0)
			{
				try {
					Thread.sleep(waitInterval);
				} catch(Exception e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
			first = false;
			try {
				check(db,query,requiredResult);
				error = null;
				break;
			}
			catch(RuntimeException e) {
				error = e;
			}
			catch(SQLException e) {
				// Any other SQL error aborts at once instead of waiting out the timeout.
				if(!ignoreDeadlock || !db.getBehaviour().isDeadLockError(e)) throw new ScenarioActionException(e);
				error = e;
			}
			// The deadline is checked after the attempt, so at least one query always runs: a
			// timeout of 0 gives exactly one try.
			if(System.currentTimeMillis()>=deadline) break;
		}
		if(error!=null) { 
			throw new ScenarioActionException(error);
		}
	}
	static void check(SQLdb db,String query,long requiredResult) throws SQLException,RuntimeException 
	{
		// The statement and result set close on every path, including the mismatch throws below.
		try(Statement statement=db.getConnection().createStatement()) 
		{
			try(ResultSet rset = db.executeQuery(statement,query))
			{
				// Only the first row's first column is compared and further rows are ignored; an
				// empty result counts as a failed attempt.
				if(rset.next())
				{
					long value = rset.getLong(1);
					if(value!=requiredResult)
					{
						GlobalSystem.getLogFacility().debug().write("Current DB value is "+value);
						throw new RuntimeException("DB field value '"+value+"' is not equal to reference value '"+requiredResult);
					}
				}
				else 
				{
					throw new RuntimeException("Record is not found");
				}
			}
		}
	}
}
