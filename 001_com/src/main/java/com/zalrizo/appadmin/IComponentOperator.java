/*
 * Contract for a managed component: run a text command for a user, answer a ping using its ping
 * data, keep a scheduled command list and report its handle. Every call may throw
 * CannotConnectException.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.schedule.ScheduledCommandList;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.UserTicket;

public interface IComponentOperator
{
    public static final String COMPONENT_TOPIC = "componentIsReady";

    public static final String HANDLE_DELIMITER = "::";

	public String executeCommand(UserTicket userTicket, String command)
		throws CannotConnectException;

	/**
	 * The watcher counts false or CannotConnectException as one failed attempt.
	 */
	public boolean ping(com.zalrizo.appadmin.PingDataContainer pingData)
		throws CannotConnectException;

	public void setScheduledCommands(ScheduledCommandList scheduledCommands)
		throws CannotConnectException;

	public ScheduledCommandList getScheduledCommands() throws CannotConnectException;

	public String getHandle() throws CannotConnectException;
}
