/*
 * Remembers the last error passed to onErrorOccurred, replacing any earlier one, so callers can
 * read it through getException.
 */
package com.zalrizo.util.action;

public class RecordExceptionActionEventListener extends ActionEventAdapter
{
	private Throwable exception;

	@Override
	public void onErrorOccurred(long sequenceNumber, String actionDescription,
								Throwable error, Object source)
	{
		this.exception = error;
	}

	public Throwable getException()
	{
		return exception;
	}
}
