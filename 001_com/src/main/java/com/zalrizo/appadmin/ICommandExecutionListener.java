/*
 * Hooks called before and after a command runs on an operator, given the handle, user ticket and
 * command, plus the result afterwards. DefaultListener_ is a shared instance that does nothing.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.UserTicket;

public interface ICommandExecutionListener
{
	public static final ICommandExecutionListener DefaultListener_ = new NullCommandExecutionListener();

	public void beforeExecution(String operatorHandle, UserTicket userTicket, String command);

	public void afterExecution(String operatorHandle, UserTicket userTicket, String command, String result);

    public static class NullCommandExecutionListener implements ICommandExecutionListener
    {
        public void beforeExecution(String operatorHandle, UserTicket userTicket, String command) {}
        public void afterExecution(String operatorHandle, UserTicket userTicket, String command, String result) {}
    }
}
