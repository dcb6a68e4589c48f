/*
 * Report exception for persistence failures; the public constructor wraps a cause with a null
 * message.
 */
package com.zalrizo.report.persistence;

import com.zalrizo.report.RPTException;

public class RPTReportPersistenceException extends RPTException
{

	private static final long serialVersionUID = 1L;

	protected RPTReportPersistenceException()
	{
	}

	public RPTReportPersistenceException(Exception ex)
	{
		super(null, ex);
	}

}
