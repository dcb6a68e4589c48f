/*
 * Carries one log message with its logger name and type as an ESEvent, and externalizes those
 * three strings in a fixed order. A class-wide size limit caps the message length that gets
 * written out.
 */
package com.zalrizo.util.log.esevent;

import com.zalrizo.eventsrvc.event.ESEvent;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LoggerEvent extends ESEvent
{
	private static final long serialVersionUID = 2556955785082086875L;
	
	private static final int defaultSizeLimit = 300;
	private static int sizeLimit = defaultSizeLimit;

	/**
	 * Runs once at class load. A missing or empty variable keeps the default of 300. A value that
	 * is not an integer prints its stack trace to standard error and also keeps 300.
	 */
	static
	{
		String value = GlobalVariableRegistry.getInstance().getVariable( "publishedLogMessageSizeLimit" );
		if (value != null && value.length() > 0)
		{
			try {
				sizeLimit = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace(System.err);
			}
		}
	}

	protected String message_;
	protected String name_;
	protected String type_;

	/**
	 * no-parameter constructor
	 * 
	 */
	public LoggerEvent()
	{
		// empty
	}

	/**
	 * 
	 * @param message to be published
	 */
	public LoggerEvent( String message, String loggerName, String type )
	{
		this.message_ = message;
		this.name_ = loggerName;
		this.type_ = type;
	}
	
	public final String getLoggerName()
	{
		return name_;
	}
	
	public final String getLoggerType()
	{
		return type_;
	}

	@Override
	public final String toString()
	{
		return this.message_;
	}
	
	@Override
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// messages longer than the configured limit are truncated before publishing
		if (this.message_.length() > sizeLimit)
		{
			// With a limit of 300, a 350-character message is written as its first 300 characters
			// plus three dots, 303 in all. toString still returns the full text.
			UtilityFunctions.writeString(out, this.message_.substring(0, sizeLimit) + "...");
		}
		else
		{
			UtilityFunctions.writeString(out, this.message_);
		}
		UtilityFunctions.writeString(out, name_);
		UtilityFunctions.writeString(out, type_);
	}
	
	@Override
	public void readExternal( ObjectInput in, StringBuilder sb ) throws IOException, ClassNotFoundException
	{
		// Must read in the same order writeExternal writes: message, name, type.
		this.message_ = UtilityFunctions.readString(in, sb);
		name_ = UtilityFunctions.readString(in, sb);
		type_ = UtilityFunctions.readString(in, sb);
	}
}
