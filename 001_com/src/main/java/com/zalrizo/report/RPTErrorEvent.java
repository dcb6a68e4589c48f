/*
 * Error event that carries a message, a description, an optional throwable and that throwable's
 * printed stack trace, and is always flagged as a system event. The trace is rendered to text
 * once, in the constructor, so it can be written as a plain string next to the throwable itself.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class RPTErrorEvent extends RPTEvent
{
	static final long serialVersionUID = 778577700756915020L;
	
	private String message;

	private String description;

	private Throwable exception;

	private String stackTrace;

	/**
	 * No-argument form used before readExternal; the system flag is set here because the field is
	 * transient and writeExternal does not write it.
	 */
	public RPTErrorEvent()
	{
		systemEvent_ = true;
	}

	public RPTErrorEvent(Object source, String message, String description,
			Throwable exception)
	{
		super(source, false);
		systemEvent_ = true;

		this.message = message;
		this.description = description;
		this.exception = exception;

		if (this.exception != null)
		{
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriter);
			printWriter.flush();
			stackTrace = stringWriter.toString();
			printWriter.close();
		}
		else
		{
			stackTrace = null;
		}
	}

	public String getMessage()
	{
		return message;
	}

	public String getDescription()
	{
		return description;
	}

	public Throwable getException()
	{
		return exception;
	}

	public String getStackTrace()
	{
		return stackTrace;
	}

	/**
	 * Fields follow the base fields in the order message, description, exception, stackTrace;
	 * readExternal must read them back in exactly this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		UtilityFunctions.writeString(out, message);
		UtilityFunctions.writeString(out, description);
		out.writeObject(exception);
		UtilityFunctions.writeString(out, stackTrace);
	}

	public void readExternal(ObjectInput input, StringBuilder tempBuilder) throws IOException, ClassNotFoundException
	{
		super.readExternal(input, tempBuilder);
		message = UtilityFunctions.readString(input, tempBuilder);
		description = UtilityFunctions.readString(input, tempBuilder);
		exception = (Throwable)input.readObject();
		stackTrace = UtilityFunctions.readString(input, tempBuilder);
	}
}
